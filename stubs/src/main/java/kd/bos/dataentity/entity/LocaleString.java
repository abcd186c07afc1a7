// Stand-in for the host platform: a text in the user's language; the stand-in holds one language.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    public LocaleString() {
        this(null);
    }

    public String getLocaleValue() {
        return toString();
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}
