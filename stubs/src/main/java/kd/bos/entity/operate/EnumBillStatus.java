// Stand-in for the host platform: bill status values (A saved, B submitted, C audited; the close grid also uses D).
package kd.bos.entity.operate;

public enum EnumBillStatus {
    A, B, C, D
}
