/*
 * Holds the outcome of a purchase check: a prompt message and the collection of entry ids that
 * failed it, each read and set through plain accessors.
 */
package kd.scm.pur.common;

import java.util.Collection;

/**
 * 采购校验结果：提示信息和未通过校验的数据（分录id）
 */
public class PurVerifyResult {

    private String message;

    private Collection<Long> data;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Collection<Long> getData() {
        return data;
    }

    public void setData(Collection<Long> data) {
        this.data = data;
    }
}
