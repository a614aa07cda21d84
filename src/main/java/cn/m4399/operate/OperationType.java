package cn.m4399.operate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the remote operation a proxied interface method calls. ProxyDispatcher refuses a method
 * without it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OperationType {
    /**
     * Read at runtime, which the RUNTIME retention allows.
     */
    String value();
}
