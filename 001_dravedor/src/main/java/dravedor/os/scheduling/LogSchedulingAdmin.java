/*
 * SchedulingAdmin implementation whose job callback only logs, at INFO level, the reported trigger
 * id, error code, duration and error message. It keeps no state, and a null response makes the
 * callback throw NullPointerException.
 */
package dravedor.os.scheduling;

import dravedor.os.web.model.TriggerJobResponse;

import org.apache.log4j.Logger;

/**
 * 调度器管理：记录数字域回报的调度任务执行结果
 *
 */
public class LogSchedulingAdmin implements SchedulingAdmin {

	private static Logger log = Logger.getLogger(LogSchedulingAdmin.class);

	@Override
	public void triggerJobCallback(TriggerJobResponse data) {
		log.info(String.format("调度任务执行结果：triggerId=%s, errcode=%s, duration=%s, errmsg=%s", data.getTriggerId(),
				data.getErrcode(), data.getDuration(), data.getErrmsg()));
	}
}
