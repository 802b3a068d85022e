/*
 * Serializable record of one file upload's state: the file and order it belongs to, how far it has
 * got, and whether the upload, the server notification and the task as a whole have finished. It
 * holds data only, and each method is a plain getter or setter for one field, so callers set and
 * read the flags in whatever order their upload flow needs.
 */
package com.mirarex.pbandroid.uploader;

import java.io.Serializable;

public class UploadTask implements Serializable{

    /**
     * Fixed serialization version; changing the fields without changing it can make saved tasks
     * load with mismatched state.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 上传的文件路径
     */
    private String filePath;

    /**
     * 订单Id
     */
    private String orderId;

    /**
     * 作品序号
     */
    private String worksn;

    /**
     * 上传的进度
     */
    private int progress = 0;

    /**
     * Starts false and changes only through setResume.
     */
    private boolean isResume = false;

    /**
     * Starts at 0; a long, so sizes beyond the int range fit.
     */
    private long uploadedSize = 0;

    /**
     * Defaults to 10 until a caller sets another value.
     */
    private int orderDeliveryCycle = 10;

    /**
     * Starts false and changes only through setUploadNextTime.
     */
    private boolean uploadNextTime = false;

    /**
     * Null until set, as are the file path, order id and work number.
     */
    private String fileUrl;

    /**
     * 是否上传成功
     */
    private boolean isUploadSuccess = false;

    /**
     * Tracked apart from isUploadSuccess, so a task can record a finished upload whose server
     * notification has not yet succeeded.
     */
    private boolean isNotifyServerSuccess = false;
    /**
     * 任务是否完成或者放弃
     */
    private boolean isTaskFinishedOrAborted = false;

    /**
     * Null until a caller computes and stores it.
     */
    private String fileCrc = null;
    /** 是否是最后一块*/
    private boolean isLastBlock = false;

    public boolean isLastBlock() {
        return isLastBlock;
    }

    public void setLastBlock(boolean isLastBlock) {
        this.isLastBlock = isLastBlock;
    }

    public String getFileCrc() {
        return fileCrc;
    }

    public void setFileCrc(String fileCrc) {
        this.fileCrc = fileCrc;
    }

    public boolean isTaskFinishedOrAborted() {
        return isTaskFinishedOrAborted;
    }

    public void setTaskFinishedOrAborted(boolean isTaskFinishedOrAborted) {
        this.isTaskFinishedOrAborted = isTaskFinishedOrAborted;
    }

    public boolean isNotifyServerSuccess() {
        return isNotifyServerSuccess;
    }

    public void setNotifyServerSuccess(boolean isNotifyServerSuccess) {
        this.isNotifyServerSuccess = isNotifyServerSuccess;
    }

    public boolean isUploadSuccess() {
        return isUploadSuccess;
    }

    public void setUploadSuccess(boolean isUploadSuccess) {
        this.isUploadSuccess = isUploadSuccess;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public boolean isUploadNextTime() {
        return uploadNextTime;
    }

    public void setUploadNextTime(boolean uploadNextTime) {
        this.uploadNextTime = uploadNextTime;
    }

    public int getOrderDeliveryCycle() {
        return orderDeliveryCycle;
    }

    public void setOrderDeliveryCycle(int orderDeliveryCycle) {
        this.orderDeliveryCycle = orderDeliveryCycle;
    }

    public long getUploadedSize() {
        return uploadedSize;
    }

    public void setUploadedSize(long uploadedSize) {
        this.uploadedSize = uploadedSize;
    }

    public boolean isResume() {
        return isResume;
    }

    public void setResume(boolean isResume) {
        this.isResume = isResume;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getWorksn() {
        return worksn;
    }

    public void setWorksn(String worksn) {
        this.worksn = worksn;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
