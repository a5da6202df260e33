/*
 * Lets a scheduler discover job methods and trigger or acknowledge them over HTTP under
 * /os/domain/scheduling. getJobs scans every GOT_Class entity, resolves its Java class through
 * LayerClassLocator, and reports annotated methods that take no argument or a single Map.
 * triggerJob passes the request to the injected SchedulingJobExecutor with a fallback run user.
 * triggerJobCallback hands a job result to SchedulingAdmin through ServiceDispatcher.
 */
package dravedor.os.web;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.scheduling.annotation.ScheduleJob;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Class;
import dravedor.os.scheduling.SchedulingAdmin;
import dravedor.os.scheduling.SchedulingJobExecutor;
import dravedor.os.web.model.GetJobResponse;
import dravedor.os.web.model.Response;
import dravedor.os.web.model.TriggerJobRequest;
import dravedor.os.web.model.TriggerJobResponse;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(SchedulingController.MappingPrefix)
public class SchedulingController {

    /**
     * Used by the class-level mapping. The public Mapping_ constants spell out the full paths the
     * handlers below answer on, for example Mapping_triggerJobCallback is
     * /os/domain/scheduling/triggerJob/callback.
     */
    final static String MappingPrefix = "/os/domain/scheduling";

    public static final String Mapping_GetJobs = MappingPrefix + "/jobs";
    public static final String Mapping_triggerJob = MappingPrefix + "/triggerJob";
    public static final String Mapping_triggerJobCallback = Mapping_triggerJob + "/callback";

    @Autowired
    private SchedulingJobExecutor jobExecutor;

    @RequestMapping("/jobs")
    public GetJobResponse getJobs() {
        List<Map<String, String>> scheduleJobs = new ArrayList<>();
        ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Class.class).stream().forEach(classEntity -> {
            Class<?> entityClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClassById(classEntity.getId());
            // getMethods returns public methods including inherited ones, so a job declared in a
            // superclass is listed for each class entity whose class inherits it.
            Method[] methods = entityClass.getMethods();
            for(Method method : methods) {
                if(method.isAnnotationPresent(ScheduleJob.class)
                        && Modifier.isPublic(method.getModifiers())) {

                    Class<?>[] parameterTypes = method.getParameterTypes();
                    // 方法参数为空，或者方法只有一个参数且是Map类型（参数为动态传入的参数Map）
                    if(parameterTypes == null || parameterTypes.length == 0
                            || (parameterTypes.length == 1 && parameterTypes[0] == Map.class) ) {

                        ScheduleJob scheduleJob = method.getAnnotation(ScheduleJob.class);
                        Map<String, String> scheduleMap = new HashMap<>();
                        // Only the annotation's name and cron are reported, so a job is identified
                        // to callers by that name, not by its class or method.
                        scheduleMap.put("name", scheduleJob.value());
                        scheduleMap.put("cron", scheduleJob.cron());

                        scheduleJobs.add(scheduleMap);
                    }
                }
            }
        });

        GetJobResponse response = new GetJobResponse();
        // errcode 200 is set even when no job is found and the list is empty.
        response.setErrcode(200);
        response.setJobs(scheduleJobs);
        return response;
    }

    @RequestMapping("/triggerJob")
    public Response triggerJob(@RequestBody TriggerJobRequest request) {
        // A null or whitespace-only runUserId falls back to "admin", for example "  " runs as
        // admin.
        String userId = StringUtils.isBlank(request.getRunUserId()) ? "admin" : request.getRunUserId();

        jobExecutor.triggerJob(request.getTriggerId(), request.getJobName(), request.getParams(), userId);

        return Response.success();
    }

    @RequestMapping("/triggerJob/callback")
    public Response triggerJobCallback(@RequestBody TriggerJobResponse response) {
        SchedulingAdmin schedulingAdmin = ObjectContainer.getInstance(SchedulingAdmin.class);
        // When ObjectContainer yields no SchedulingAdmin, the callback is dropped, yet success is
        // still returned.
        if(schedulingAdmin != null) {
            // Handed to ServiceDispatcher.runAsyncService as the "admin" user; success is returned
            // without inspecting what triggerJobCallback does.
            ServiceDispatcher.runAsyncService("admin", () -> schedulingAdmin.triggerJobCallback(response));
        }
        return Response.success();
    }
}
