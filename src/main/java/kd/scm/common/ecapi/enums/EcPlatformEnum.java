/*
 * Maps ecommerce platform codes to constants; fromVal scans all constants and returns the one
 * whose code equals the argument, so a null or unknown code yields null.
 */
package kd.scm.common.ecapi.enums;

/**
 * 电商平台
 */
public enum EcPlatformEnum {
    ECPLATFORM_SELF("2");

    private final String val;

    EcPlatformEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /** 平台值对应的枚举，没有时为 null */
    public static EcPlatformEnum fromVal(String val) {
        for (EcPlatformEnum platform : values()) {
            if (platform.val.equals(val)) {
                return platform;
            }
        }
        return null;
    }
}
