// Stand-in for the host platform, which no registry serves: only the members this module calls.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
