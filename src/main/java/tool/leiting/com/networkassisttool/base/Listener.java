/*
 * Reports success with a value, failure with a message, and completion.
 */
package tool.leiting.com.networkassisttool.base;

public interface Listener<T> {
    public void onSuccess(T result);

    void onFailure(String msg);

    void onComplete();
}
