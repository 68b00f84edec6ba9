package cn.ixlaren.lib.idcard;

import android.hardware.usb.UsbDevice;

public interface IDCardDevice {

    /**
     * 创建并初始化设备
     *
     * @param listener
     */
    void create(DeviceListener listener);

    /**
     * 采集结果
     *
     * @param listener
     */
    void collect(CollectListener listener);

    /**
     * 停止采集
     */
    void stopCollect();

    /**
     * 清理资源
     */
    void destroy();

    /**
     * Callbacks for create and destroy. The abstract ones must be implemented; the rest default to
     * doing nothing.
     */
    abstract class DeviceListener {

        public void onInsert(UsbDevice device) {
        }

        public void onUnplug() {
        }

        /**
         * 不存在指定 vid / pid
         *
         * @param vid
         * @param pid
         */
        public abstract void onNotExist(int vid, int pid);

        /**
         * 创建设备成功
         *
         * @param device
         */
        public abstract void onCreateSuccess(UsbDevice device);

        /**
         * 创建设备失败
         *
         * @param code
         * @param message
         */
        public abstract void onCreateError(int code, String message);

        /**
         * 设备被关闭
         */
        public void onClose() {
        }

        /**
         * 该 APP 已经拥有了设备的操作权限
         *
         * @param device
         */
        public void onHasPermission(UsbDevice device) {

        }

        /**
         * 该 APP 目前没有权限操作该设备
         *
         * @param device
         */
        public void onUnauthorized(UsbDevice device) {
        }
    }

    /**
     * onFailed code -1 means create has not found a device. Code -2 means the read produced no
     * card.
     */
    interface CollectListener {
        /**
         * 采集成功
         *
         * @param idCardInfo
         */
        void onSucceed(IDCardInfo idCardInfo);

        /**
         * 采集失败
         *
         * @param code
         * @param message
         */
        void onFailed(int code, String message);
    }
}
