// Stand-in for the host platform, which no registry serves: only the members this module calls.
package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * A text in several languages; the current language is zh_CN.
 */
public class LocaleString {

    private final Map<String, String> values;

    private LocaleString(Map<String, String> values) {
        this.values = values;
    }

    public static LocaleString fromMap(Map<String, String> values) {
        return new LocaleString(values);
    }

    public String getLocaleValue() {
        return values == null ? null : values.get("zh_CN");
    }
}
