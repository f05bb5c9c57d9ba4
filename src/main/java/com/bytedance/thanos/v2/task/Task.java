/*
 * Base class for task settings: it stores a task type code and whether the task runs in a
 * sub-process. Subclasses parcel these two values first, an int and then a byte, and their Parcel
 * constructors must call super(in) before reading their own fields.
 */
package com.bytedance.thanos.v2.task;

import android.os.Parcel;

public abstract class Task {

    public static final class TaskType {
        public static final int TYPE_REQUEST_AND_HANDLE_UPGRADE = 0;
        public static final int TYPE_HANDLE_UPGRADE = 1;
        public static final int TYPE_HANDLE_SINGLE_UPGRADE = 2;
    }

    public final int taskType;
    public final boolean executeInSubProcess;

    public Task(int taskType, boolean executeInSubProcess) {
        this.taskType = taskType;
        this.executeInSubProcess = executeInSubProcess;
    }

    protected Task(Parcel in) {
        this.taskType = in.readInt();
        // Any nonzero byte reads as true, while writeToParcel only ever writes 0 or 1.
        this.executeInSubProcess = in.readByte() != 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(taskType);
        dest.writeByte((byte) (executeInSubProcess ? 1 : 0));
    }
}
