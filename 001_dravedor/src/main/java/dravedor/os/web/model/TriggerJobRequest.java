/*
 * Request bean naming the job to run, with a triggerId, string parameters for the job and the id
 * of the running user. TriggerJobResponse also carries a triggerId, which LogSchedulingAdmin logs.
 * The setter stores the params map itself rather than a copy.
 */
package dravedor.os.web.model;

import java.util.Map;

/**
 * 触发调度任务请求
 */
public class TriggerJobRequest extends Request {
    private String triggerId;

    private String jobName;

    private Map<String, String> params;

    private String runUserId;

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getRunUserId() {
        return runUserId;
    }

    public void setRunUserId(String runUserId) {
        this.runUserId = runUserId;
    }
}
