/*
 * Response model that extends Response with a trigger identifier and a duration, each exposed
 * through plain getter and setter pairs.
 */
package dravedor.os.web.model;

/**
 * 返回给前端响应数据模型
 */
public class TriggerJobResponse extends Response {
    private String triggerId;

    private long duration;

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
