/*
 * Single-method result callback; LoadingTask delivers its result map through it.
 */
package tool.leiting.com.networkassisttool.base;

public interface Callback<T> {
    void onResult(final T result);

}
