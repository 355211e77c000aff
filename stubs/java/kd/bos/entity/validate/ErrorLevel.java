// Stand-in for the platform's level of a validation message; a warning does not stop the bill.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
