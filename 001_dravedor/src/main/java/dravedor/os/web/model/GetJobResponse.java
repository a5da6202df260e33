/*
 * Response that adds a list of jobs, each a string map, to the errcode and errmsg inherited from
 * Response.
 */
package dravedor.os.web.model;

import java.util.List;
import java.util.Map;

/**
 * 调度任务列表响应：各任务的名称（name）与执行计划（cron）
 */
public class GetJobResponse extends Response {
    private List<Map<String, String>> jobs;

    public List<Map<String, String>> getJobs() {
        return jobs;
    }

    public void setJobs(List<Map<String, String>> jobs) {
        this.jobs = jobs;
    }
}
