// Stand-in for the host platform: a multilingual text.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
