/*
 * Runs a scheduled job by reflectively calling a public method of the Java class behind a GOT
 * Class entity. The constructor checks that the entity exists and that the method takes no
 * parameters or a single Map, then resolves the Method once. On every run, execute builds a fresh
 * instance through a static factory on the class's superclass. Only the Map variant is passed the
 * job parameters. Each reflective failure is rethrown as an ERPException.
 */
package dravedor.os.scheduling;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.Util;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.scheduling.ScheduleJobHandler;
import dravedor.erp.gotmodel.cls.DravedorClass;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Class;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 处理类实例节点方法的调度任务
 *
 */
public class ClassMethodJobHandler implements ScheduleJobHandler {

	/**
	 * The class is looked up again from this id on each execute call, and SchedulingJobExecutor
	 * reads it to drop handlers when a solution unloads.
	 */
	private String classEntityId;

	private Method jobMethod;
	
	public ClassMethodJobHandler(String classEntityId, String methodName, Class<?>[] parameterTypes) {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);

		GOT_Class classEntity = gotManager.getClass(classEntityId);
		if (classEntity == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("无效的Class实体节点编号：%s", classEntityId));
		}

		this.classEntityId = classEntityId;
		
		// A null array passes: getMethod treats null as no parameters. A single non-Map type, or
		// more than one type, is rejected before any lookup.
		if(parameterTypes != null) {
			if(parameterTypes.length == 1 && parameterTypes[0] != Map.class) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("无效的方法签名，方法参数仅支持Map类型：%s", methodName));
			}
			if(parameterTypes.length > 1) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("无效的方法签名，方法参数最多仅支持一个Map类型：%s", methodName));
			}
		}

		try {
			LayerClassLocator classLocator = ObjectContainer.getInstance(LayerClassLocator.class);
			Class<?> entityClass = classLocator.getLayerClassById(classEntityId);
			jobMethod = entityClass.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException | SecurityException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("Class实体【%s】节点不存在【%s %s】方法", classEntityId, methodName, parameterTypes), e);
		}
	}

	/**
	 * 处理计划调度任务的公共入口
	 * @param params 处理参数
	 *
	 */
	@Override
	public void execute(Map<String, String> params) {
		LayerClassLocator classLocator = ObjectContainer.getInstance(LayerClassLocator.class);
		Class<?> entityClass = classLocator.getLayerClassById(classEntityId);

		DravedorClass classInstance;
		try {
			// A method marked @Util is called on the object returned by the superclass's static
			// util(). Every other method is called on a new object from the superclass's static
			// newInstance().
			if (jobMethod.isAnnotationPresent(Util.class)) {
				Method utilMethod = entityClass.getSuperclass().getDeclaredMethod("util");
				classInstance = (DravedorClass) utilMethod.invoke(null);
			} else {
				Method newInstanceMethod = entityClass.getSuperclass().getDeclaredMethod("newInstance");
				classInstance = (DravedorClass) newInstanceMethod.invoke(null);
			}
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("构造Class实体节点实例错误：%s", classEntityId), e);
		}
		
		// The call follows the resolved signature. A method with no parameters gets a plain call,
		// a single Map parameter receives params, and any other signature is refused.
		if(jobMethod.getParameterTypes() == null || jobMethod.getParameterTypes().length == 0) {
			try {
				jobMethod.setAccessible(true);
				jobMethod.invoke(classInstance);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("JobHandler执行错误：%s, %s", classEntityId, jobMethod.getName()), e);
			}
		} else if(jobMethod.getParameterTypes() != null && jobMethod.getParameterTypes().length == 1 && jobMethod.getParameterTypes()[0] == Map.class) {
			try {
				jobMethod.setAccessible(true);
				jobMethod.invoke(classInstance, params);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("JobHandler执行错误：%s, %s", classEntityId, jobMethod.getName()), e);
			}
		} else {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("方法参数签名错误：%s, %s", classEntityId, jobMethod.getName()));
		}
	}
	
	public String getClassEntityId() {
		return classEntityId;
	}

}
