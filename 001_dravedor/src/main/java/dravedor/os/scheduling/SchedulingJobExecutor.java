/*
 * Keeps a process-wide registry of scheduled job handlers, keyed by job name, and runs them on
 * request. At server start it scans every GOT Class entity and wraps each public ScheduleJob
 * method that takes no arguments or one Map in a ClassMethodJobHandler. Later solution load and
 * unload events add or drop the handlers of that solution and its plugins. triggerJob runs a
 * handler asynchronously as the given user and rolls back any open transaction on failure. It then
 * posts the outcome, either the duration or a stack trace, to the OS service found through
 * OSNamingUtils.
 */
package dravedor.os.scheduling;

import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.ServerStartedEvent;
import dravedor.erp.framework.event.SolutionLoadedEvent;
import dravedor.erp.framework.event.SolutionUnLoadedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.scheduling.ScheduleJobHandler;
import dravedor.erp.framework.scheduling.annotation.ScheduleJob;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Class;
import dravedor.os.utils.OSNamingUtils;
import dravedor.os.web.model.Response;
import dravedor.os.web.model.TriggerJobResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * ScheduleJobExecutor 调度任务执行服务
 *
 */
@Service
public class SchedulingJobExecutor implements ApplicationListener<ServerStartedEvent> {

	/**
	 * Logs under the ScheduleJobHandler logger name, not under this class.
	 */
	private static Logger log = Logger.getLogger(ScheduleJobHandler.class);

	@Autowired
	private RestTemplate restTemplate;

	/**
	 * key: jobName	name属性
	 * value: jobhandler
	 */
	private static Map<String, ScheduleJobHandler> jobHandlerRepository = new ConcurrentHashMap<>();

	/**
	 * 注册调度任务处理程序
	 * @param name	全局唯一任务名称
	 * @param jobHandler	任务处理程序
	 *
	 */
	public static boolean registJobHandler(String name, ScheduleJobHandler jobHandler) {
		// 避免重复注册
		if (jobHandlerRepository.containsKey(name)) {
			// The first handler registered under a name wins. A later one is refused with a
			// warning and false, so a reload never replaces an existing entry.
			log.warn(String.format("调度任务【%s】重复注册：%s", name, jobHandlerRepository.get(name).getClass().getName()));
			return false;
		}

		// This check runs after the duplicate check, so a null handler under a name already taken
		// returns false instead of throwing.
		Objects.requireNonNull(jobHandler, String.format("调度任务【%s】处理程序不允许为空", name));

		log.info(String.format("register jobhandler success, name:%s, jobHandler:%s", name, jobHandler));

		jobHandlerRepository.put(name, jobHandler);
		return true;
	}

	public static ScheduleJobHandler loadJobHandler(String name) {
		return jobHandlerRepository.get(name);
	}

	/**
	 * 异步触发任务调度接口
	 * @param triggerId 触发标识
	 * @param jobName	调度任务名称
	 * @param params	处理参数
	 * @param runUserId 执行调度任务的用户身份ID
	 *
	 */
	public void triggerJob(final String triggerId, final String jobName, Map<String, String> params,
			final String runUserId) {
		// The job runs asynchronously through ServiceDispatcher as runUserId. The supplier returns
		// the elapsed milliseconds; for example, a start of 1000 and an end of 1250 give 250.
		ServiceDispatcher.supplyAsyncService(runUserId, () -> {
			long startTimeMillis = System.currentTimeMillis();

			doTriggerJob(jobName, params);

			return System.currentTimeMillis() - startTimeMillis;
		}).handleAsync((duration, throwable) -> {
			// handleAsync runs whether the job returned or threw, so the result is posted either
			// way, with a null duration on failure. An error in the callback itself is only
			// logged.
			try {
				triggerJobCallback(triggerId, duration, throwable);
			} catch (Throwable e) {
				log.warn(String.format("任务调度回调错误：%s", triggerId), e);
			}
			return null;
		});

	}

	/**
	 * 触发任务调度
	 * @param jobName	调度任务名称
	 * @param params	处理参数
	 *
	 */
	private void doTriggerJob(final String jobName, Map<String, String> params) {
		// An unknown name fails here, outside the try, so no rollback is attempted.
		if (!jobHandlerRepository.containsKey(jobName)) {
			throw new ERPException(String.format("调度任务【%s】未找到", jobName));
		}

		try {
			ScheduleJobHandler jobHandler = jobHandlerRepository.get(jobName);
			jobHandler.execute(params);
		} catch (Throwable e) {
			// Any open transaction in the current session is rolled back first. An ERPException is
			// then rethrown unchanged; anything else is wrapped with the job name.
			rollbackTransactionIfExist();
			if (e instanceof ERPException) {
				throw e;
			} else {
				throw new ERPException(ERPExceptionType.ERROR, String.format("调度任务【%s】执行错误", jobName), e);
			}
		}
	}

	private void triggerJobCallback(String triggerId, Long duration, Throwable throwable) {
		// 发送响应
		TriggerJobResponse response = new TriggerJobResponse();
		response.setTriggerId(triggerId);
		// Success reports errcode 200 with the duration. Failure reports 500, with the plain
		// message replaced by the full stack trace text.
		if (throwable == null) {
			response.setErrcode(200);
			response.setDuration(duration);
		} else {
			response.setErrcode(500);
			response.setErrmsg(throwable.getMessage());
			try (StringWriter writer = new StringWriter(); PrintWriter pw = new PrintWriter(writer)) {
				throwable.printStackTrace(pw);
				response.setErrmsg(writer.toString());
			} catch (IOException e) {
				// StringWriter's close is declared to throw IOException. If that happens, errmsg
				// falls back to the class name and message, for example
				// java.lang.IllegalStateException：boom.
				response.setErrmsg(String.format("%s：%s", throwable.getClass().getName(), throwable.getMessage()));
			}
		}

		responseMasterDomain("/os/domain/scheduling/triggerJob/callback", response);

	}

	private void responseMasterDomain(String uri, Response response) {
		/**
		 * 发送服务方法响应
		 *
		 */
		Optional<Map<String, String>> optional = OSNamingUtils.getOSService();
		// Without an OS service entry, the result is dropped with only a warning and nothing is
		// thrown.
		if (!optional.isPresent()) {
			log.warn("定时器Job响应错误，无法获取到OS地址");
			return;
		}
		String url = String.format("http://%s:%s/DravedorERP/web%s", optional.get().get("ip"),
				optional.get().get("port"), uri);

		HttpHeaders requestHeaders = new HttpHeaders();
		requestHeaders.add("access_token", optional.get().get("access_token"));
		requestHeaders.setContentType(MediaType.APPLICATION_JSON_UTF8);

		HttpEntity<Response> httpEntity = new HttpEntity<>(response, requestHeaders);

		ResponseEntity<Response> responseEntity = restTemplate.postForEntity(url, httpEntity, Response.class);
		// Both a non-200 HTTP status and a non-200 errcode in the body raise ERPException. On the
		// triggerJobCallback path, triggerJob's handler logs it.
		if (responseEntity.getStatusCodeValue() != 200) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("响应主域请求错误：uri=%s，httpStatusCode=%s", uri,
					responseEntity.getStatusCodeValue()));
		} else if (responseEntity.getBody().getErrcode() != 200) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("响应主域请求错误：uri=%s，errcode=%s, errmsg=%s", uri,
					responseEntity.getBody().getErrcode(), responseEntity.getBody().getErrmsg()));
		}
	}

	private void rollbackTransactionIfExist() {
		DravedorSession domainSession = null;
		// An ERPException from the session lookup is swallowed, which leaves domainSession null so
		// no rollback is tried.
		try {
			final DravedorSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorSessionFactory.class);
			domainSession = sessionFactory.getCurrentDravedorSession();
		}catch(ERPException e) {}
		// 如果有事务则回滚
		if (domainSession != null && domainSession.existsTransaction()) {
			try{
				DravedorSession.ttsrollback();
			}catch(Exception e){
				// 回滚失败时忽略
			}
		}
	}

	/**
	 * Every Class entity is scanned once at server start, and then the load and unload listeners
	 * are installed.
	 */
	@Override
	public void onApplicationEvent(ServerStartedEvent event) {
		/**
		 * 系统启动时，扫描注册所有Class实体的jobhandler
		 */
		ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Class.class).stream().forEach(classEntity -> {
			registJobHandler(classEntity);
		});

		/**
		 * 解决方案加载完成事件
		 */
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<SolutionLoadedEvent>() {

			@Override
			public void onApplicationEvent(SolutionLoadedEvent event) {
				// The solution and its plugin definitions are requested before the scan, but the
				// returned values are not used here.
				SolutionDefinitionManager solutionLoader = ObjectContainer
						.getInstance(SolutionDefinitionManager.class);
				solutionLoader.getSolution(event.getSolutinName());

				SolutionPluginDefinitionManager solutionPluginLoader = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
				solutionPluginLoader.getSolutionPlugins(event.getSolutinName());

				// 扫描系统获取调度任务列表
				ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Class.class).stream().filter(classEntity -> {
					// The namespace is the entity id up to its last dot; for example, sales.Order
					// gives sales. App and ext entities match when the namespace equals the
					// solution name, and plg entities match when the plugin it names belongs to
					// the solution. Other layers never match.
					if ("app".equals(classEntity.getCreatedLayer()) || "ext".equals(classEntity.getCreatedLayer())) {
						String namespace = classEntity.getId().substring(0, classEntity.getId().lastIndexOf("."));
						return event.getSolutinName().equals(namespace);
					} else if ("plg".equals(classEntity.getCreatedLayer())) {
						String namespace = classEntity.getId().substring(0, classEntity.getId().lastIndexOf("."));
						SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(
								SolutionPluginDefinitionManager.class).getSolutionPlugin(namespace);
						return event.getSolutinName().equals(solutionPlugin.getSolutionName());
					}
					
					return false;
				}).forEach(classEntity -> {
					// Names already registered at start or by an earlier load keep their handler,
					// because registJobHandler refuses duplicates.
					registJobHandler(classEntity);
				});
			}

		});

		ApplicationEventHelper.addApplicationListener(new ApplicationListener<SolutionUnLoadedEvent>() {

			@Override
			public void onApplicationEvent(SolutionUnLoadedEvent event) {
				Iterator<Map.Entry<String, ScheduleJobHandler>> iterator = jobHandlerRepository.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<String, ScheduleJobHandler> entry = iterator.next();
					ScheduleJobHandler jobHandler = entry.getValue();

					// A handler whose own class came from a LayerAppClassLoader is matched by that
					// loader's app name: for app and ext against the solution name, for plg
					// against the unloaded plugin names.
					if(jobHandler.getClass().getClassLoader() instanceof LayerAppClassLoader) {
						LayerAppClassLoader appClassLoader = (LayerAppClassLoader)jobHandler.getClass().getClassLoader();
						if("app".equals(appClassLoader.getLayerName()) || "ext".equals(appClassLoader.getLayerName())) {
							if(event.getSolutinName().equals(appClassLoader.getAppName())) {
								iterator.remove();
							}
						} else if("plg".equals(appClassLoader.getLayerName())) {
							if(event.getSolutionPluginNames().contains(appClassLoader.getAppName())) {
								iterator.remove();
							}
						}
					} else if(jobHandler instanceof ClassMethodJobHandler) {
						// A ClassMethodJobHandler is matched by the namespace of its entity id,
						// against the solution name or any plugin name; an id without a dot is
						// kept.
						ClassMethodJobHandler methodJobHandler = (ClassMethodJobHandler)jobHandler;
						String classEntityId = methodJobHandler.getClassEntityId();
						if(classEntityId.contains(".")) {
							String namespace = classEntityId.substring(0, classEntityId.lastIndexOf("."));
							if(event.getSolutinName().equals(namespace) || event.getSolutionPluginNames().contains(namespace)) {
								iterator.remove();
							}
						}
					}
				}
			}

		});
	}

	private void registJobHandler(GOT_Class classEntity) {
		log.debug(String.format("加载Class实体【%s %s】对应调度任务", classEntity.getId(), classEntity.getName()));

		Class<?> entityClass;
		try {
			// A class that cannot be located is logged and its entity skipped, so the scan goes on
			// with the next entity.
			entityClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClassById(classEntity.getId());
		} catch (Exception e) {
			log.warn(String.format("加载Class实体【%s】对应Java类错误", classEntity.getName()), e);
			return;
		}

		// getMethods also returns inherited public methods, so annotated public methods of
		// superclasses are registered too.
		Method[] methods = entityClass.getMethods(); // 只处理声明为public的方法
		for (Method method : methods) {
			if (method.isAnnotationPresent(ScheduleJob.class) && Modifier.isPublic(method.getModifiers())) {
				Class<?>[] parameterTypes = method.getParameterTypes();
				// Only methods with no arguments or a single Map are wrapped; other annotated
				// signatures are skipped without a log entry.
				if (parameterTypes == null || parameterTypes.length == 0
						|| parameterTypes.length == 1 && parameterTypes[0] == Map.class) {
					// 仅处理无参数，或者参数类型为Map类型的方法签名
					ScheduleJob scheduleJob = method.getAnnotation(ScheduleJob.class);
					// The annotation value is the job name. When two methods share one, the first
					// registered keeps it.
					String jobName = scheduleJob.value();

					// The constructor looks the entity and method up again and throws ERPException
					// on failure, which is not caught here.
					ClassMethodJobHandler jobHandler = new ClassMethodJobHandler(classEntity.getId(), method.getName(),
							parameterTypes);
					registJobHandler(jobName, jobHandler);
				}
			}
		}
	}
}
