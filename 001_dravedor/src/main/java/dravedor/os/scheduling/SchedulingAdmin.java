/*
 * Lists and triggers scheduled jobs in another digital domain by calling that domain's scheduling
 * endpoints through DomainServiceCall; implementors supply only triggerJobCallback, which receives
 * a TriggerJobResponse.
 */
package dravedor.os.scheduling;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.os.utils.DomainServiceCall;
import dravedor.os.web.model.GetJobResponse;
import dravedor.os.web.model.Response;
import dravedor.os.web.model.TriggerJobRequest;
import dravedor.os.web.model.TriggerJobResponse;

import java.util.List;
import java.util.Map;

/**
 * 调度器管理接口
 *
 */
public interface SchedulingAdmin {

	public default void triggerJob(String domainName, TriggerJobRequest data) {
		Response response = DomainServiceCall.callService(domainName, "/os/domain/scheduling/triggerJob", data, Response.class);
		// Any errcode other than 200 becomes an ERPException that carries the domain name, code
		// and message.
		if (response.getErrcode() != 200) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("触发数字域【%s】调度任务错误：%s, %s", domainName, response.getErrcode(), response.getErrmsg()));
		}
	}

	public void triggerJobCallback(TriggerJobResponse data);

	public default List<Map<String, String>> getJobHandlers(String domainName) {
		// Sends a null body and returns the job list only when errcode is 200; any other code
		// throws.
		GetJobResponse response = DomainServiceCall.callService(domainName, "/os/domain/scheduling/jobs", null,
				GetJobResponse.class);
		if (response.getErrcode() == 200) {
			return response.getJobs();
		} else {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("获取数字域【%s】调度任务列表错误：%s, %s", domainName, response.getErrcode(), response.getErrmsg()));
		}
	}

}
