/*
 * Carries either a task's value or its exception. Each constructor sets one field and leaves the
 * other null.
 */
package com.privaza.ybvrlib;

public class AsyncTaskResult<T> {
    private T result = null;
    private Exception error = null;

    public AsyncTaskResult(T result) {
        super();
        this.result = result;
    }

    public AsyncTaskResult(Exception error) {
        super();
        this.error = error;
    }

    public Exception getError() {
        return error;
    }

    public T getResult() {
        return result;
    }
}
