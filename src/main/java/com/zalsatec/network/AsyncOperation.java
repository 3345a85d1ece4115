package com.zalsatec.network;

public interface AsyncOperation {
    /**
     * Higher value means more urgent; the scheduler compares constants with compareTo, which uses
     * declaration order, so a new constant must be declared in ascending urgency.
     */
    enum OperationPriority {
        BACKGROUND(0),
        USER(16),
        EMERGENCY(128);

        private int priority;

        private OperationPriority(int priority) {
            this.priority = priority;
        }
    }

    /**
     * what is the priority should be given for a current operation,
     * mainly for queuing and scheduling
     */
    OperationPriority getPriority();

    /**
     * used for duplicate checking when queuing, returns 0 when both operations are the same
     */
    int matchAgainst(AsyncOperation other);

    /**
     * tell if the operation runs on the network engine
     */
    boolean isNetworkOperation();

    /**
     * do the business main-logic
     */
    void execute();

    /**
     * call-back, success for call back
     */
    void onSuccess();

    /**
     * call-back, fail for call back
     */
    void onFailure();

    /**
     * current state
     */
    String getState();
}
