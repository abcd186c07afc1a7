// Stand-in for the host platform: the languages a user may work in (the stand-in holds one).
package kd.bos.lang;

public enum Lang {
    zh_CN
}
