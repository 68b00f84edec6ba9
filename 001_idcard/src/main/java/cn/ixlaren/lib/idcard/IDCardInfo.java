/*
 * Holds the fields read from one card; collect returns cards of type 0 only, with every field
 * filled, and toString prints all fields except the avatar.
 */
package cn.ixlaren.lib.idcard;

import android.graphics.Bitmap;

public class IDCardInfo {
    /**
     * 0 为 居民身份证信息，其他为港澳通行证、台湾通行证等
     */
    public int type;
    /**
     * Photo decoded by the reader library; toString leaves it out.
     */
    public Bitmap avatar;
    public String name;
    public String sex;
    public String nation;
    public String birth;
    public String address;
    public String idNo;
    public String department;
    public String effectDate;

    @Override
    public String toString() {
        return "IDCardInfo{" +
                "type=" + type +
                ", name='" + name + '\'' +
                ", sex='" + sex + '\'' +
                ", nation='" + nation + '\'' +
                ", birth='" + birth + '\'' +
                ", address='" + address + '\'' +
                ", idNo='" + idNo + '\'' +
                ", department='" + department + '\'' +
                ", effectDate='" + effectDate + '\'' +
                '}';
    }
}
