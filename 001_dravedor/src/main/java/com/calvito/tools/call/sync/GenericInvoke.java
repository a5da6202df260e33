/*
 * Calls a method by reflection on a class or table entity of an application or plugin namespace,
 * resolving at call time which layer hosts that entity. A factory builds an invoker for one
 * namespace and entity, checking first that the namespace exists. obtainMethodInvoker then returns
 * a builder that collects parameter types and values in order. invoke loads the layer class and
 * finds the method by those types. It gets a target object from the class's static util or
 * newInstance method, calls the method, and turns DravedorRecord results into maps.
 */
package com.calvito.tools.call.sync;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.Util;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.cls.DravedorClass;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

/**
 * The three fields are set only in the constructor and are read by every MethodInvoker created
 * from this instance.
 */
@Deprecated
public final class GenericInvoke {

	private String namespaceId;

	private EntityType entityType;

	private String entityName;

	private GenericInvoke(String namespaceId, EntityType entityType, String entityName) {
		this.namespaceId = namespaceId;
		this.entityType = entityType;
		this.entityName = entityName;
		// Construction fails when the namespace is neither a known solution nor a solution plugin,
		// so no invoker exists for an unknown namespace.
		if (!ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(namespaceId)
				&& !ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
						.solutionPluginExists(namespaceId)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("应用或插件%s未找到", namespaceId));
		}
	}

	/**
	 * The two factories differ only in EntityType, which later selects the classes or tables
	 * segment of the generated class name.
	 */
	public static GenericInvoke getClassesInvoker(String namespaceId, String classesName) {
		return new GenericInvoke(namespaceId, EntityType.Class, classesName);
	}

	public static GenericInvoke getTableInvoker(String namespaceId, String tableName) {
		return new GenericInvoke(namespaceId, EntityType.Table, tableName);
	}

	/**
	 * Inner, non-static class, so it reads namespaceId, entityType and entityName of the
	 * GenericInvoke that created it. Each append call adds to both lists at the same index. Entry
	 * i of parameterTypes is the declared type used for method lookup, and entry i of
	 * parameterValues is the argument.
	 */
	public class MethodInvoker {

		private String methodName;

		private List<Class<?>> parameterTypes;

		private List<Object> parameterValues;

		MethodInvoker(String methodName) {
			this.methodName = methodName;
			this.parameterTypes = new ArrayList<>();
			this.parameterValues = new ArrayList<>();
		}

		public MethodInvoker appendClassParameter(Class<?> parameterValue) {
			return appendParameter(Class.class, parameterValue);
		}

		/**
		 * The string is resolved to a Class inside appendParameter(Class, Object) before it is
		 * stored, so the method receives a Class, not the text.
		 */
		public MethodInvoker appendClassParameter(String parameterValue) {
			return appendParameter(Class.class, parameterValue);
		}

		public MethodInvoker appendStringParameter(String parameterValue) {
			return appendParameter(String.class, parameterValue);
		}

		/**
		 * Primitive and boxed overloads register different types. For example,
		 * appendIntParameter(5) looks up m(int) while appendIntParameter(Integer.valueOf(5)) looks
		 * up m(Integer), and getMethod does not convert between them.
		 */
		public MethodInvoker appendBooleanParameter(boolean parameterValue) {
			return appendParameter(boolean.class, parameterValue);
		}

		public MethodInvoker appendBooleanParameter(Boolean parameterValue) {
			return appendParameter(Boolean.class, parameterValue);
		}

		public MethodInvoker appendLongParameter(long parameterValue) {
			return appendParameter(long.class, parameterValue);
		}

		public MethodInvoker appendLongParameter(Long parameterValue) {
			return appendParameter(Long.class, parameterValue);
		}

		public MethodInvoker appendIntParameter(int parameterValue) {
			return appendParameter(int.class, parameterValue);
		}

		public MethodInvoker appendIntParameter(Integer parameterValue) {
			return appendParameter(Integer.class, parameterValue);
		}

		/**
		 * Maps a type name to a Class. The full or simple names of Long, Integer, Boolean,
		 * java.sql.Date, java.sql.Time, String and Class are recognised, as are the keywords long,
		 * int and boolean. For example, "java.lang.Long" and "Long" give Long.class, while "long"
		 * gives long.class. "Date" means java.sql.Date here, and any other name throws
		 * ERPException.
		 */
		public MethodInvoker appendParameter(String parameterType, Object parameterValue) {
			Objects.requireNonNull(parameterType, "方法参数类型不允许为空");

			Class<?> actualType = null;
			if (Long.class.getName().equals(parameterType) || Long.class.getSimpleName().equals(parameterType)
					|| "long".equals(parameterType)) {
				actualType = "long".equals(parameterType) ? long.class : Long.class;
			} else if (Integer.class.getName().equals(parameterType) || Integer.class.getSimpleName().equals(parameterType)
					|| "int".equals(parameterType)) {
				actualType = "int".equals(parameterType) ? int.class : Integer.class;
			} else if (Boolean.class.getName().equals(parameterType) || Boolean.class.getSimpleName().equals(parameterType)
					|| "boolean".equals(parameterType)) {
				actualType = "boolean".equals(parameterType) ? boolean.class : Boolean.class;
			} else if (Date.class.getName().equals(parameterType) || Date.class.getSimpleName().equals(parameterType)) {
				actualType = Date.class;
			} else if (Time.class.getName().equals(parameterType) || Time.class.getSimpleName().equals(parameterType)) {
				actualType = Time.class;
			} else if (String.class.getName().equals(parameterType) || String.class.getSimpleName().equals(parameterType)) {
				actualType = String.class;
			} else if (Class.class.getName().equals(parameterType) || Class.class.getSimpleName().equals(parameterType)) {
				actualType = Class.class;
			} else {
				throw new ERPException(String.format("GenericInvoke调用方法参数类型不支持：%s", parameterType));
			}
			return appendParameter(actualType, parameterValue);
		}

		/**
		 * When the declared type is Class and the value is a String, the string is replaced by the
		 * loaded Class. A leading dot marks a layer path. In ".X.a.B", the text between the first
		 * two dots, X, is taken as a LayerClassType constant name, and a.B is looked up through
		 * LayerClassLocator. Strings without a leading dot go to ClassUtils.loadClass.
		 */
		public MethodInvoker appendParameter(Class<?> parameterType, Object parameterValue) {
			Objects.requireNonNull(parameterType, "方法参数类型不允许为空");
			if (parameterType == Class.class && parameterValue instanceof String) {
				String weakClsPath = (String) parameterValue;
				try {
					if (weakClsPath.startsWith(".")) {
						LayerClassType layerType = LayerClassType
								.valueOf(weakClsPath.substring(1, weakClsPath.indexOf(".", 1)));
						String layerClsName = weakClsPath.substring(weakClsPath.indexOf(".", 1) + 1);
						parameterValue = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(layerType, layerClsName);
					} else {
						parameterValue = ClassUtils.loadClass(weakClsPath);
					}
				} catch (ClassNotFoundException e) {
					// parameterValue is not reassigned when loading fails, so the message shows
					// the unresolved string.
					throw new ERPException(
							String.format("调用%s应用%s方法参数类型%s不存在", namespaceId, methodName, parameterValue));
				}
			}
			// Returns this so calls can be chained in the order the target method declares its
			// parameters.
			this.parameterTypes.add(parameterType);
			this.parameterValues.add(parameterValue);
			return this;
		}

		/**
		 * Runs in a fixed order: resolve the hosting layer, build the class name, load the class
		 * through that layer's loader, find the method, obtain a target, build the arguments, call
		 * the method and convert the result.
		 */
		public Object invoke() {

			LayeredGOTEntityManager layeredGOTEntityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
			// The hosting layer is looked up by entity type and the qualified name
			// namespaceId.entityName. The value checked next is treated as "no hosting layer" and
			// stops the call.
			String layerCode = layeredGOTEntityManager.getEntityHostingLayer(entityType,
					namespaceId + "." + entityName);
			if ("Dravedor_ERP_No_More_Layer".equals(layerCode)) {
				throw new ERPException(
						String.format("解析应用或扩展的%s.%s实体运行层错误", namespaceId, entityName));
			}

			String clsName = null;
			if (entityType == EntityType.Class) {
				// For example, namespace app, layer L and class entity Order give
				// app.layers.L.classes.Order. A table entity uses tables instead of classes.
				clsName = String.format("%s.layers.%s.classes.%s", namespaceId, layerCode, entityName);
			} else if (entityType == EntityType.Table) {
				clsName = String.format("%s.layers.%s.tables.%s", namespaceId, layerCode, entityName);
			} else {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("%s类型节点暂不支持泛化调用", entityType));
			}
			// The class is loaded by the class loader of the same layer code used in its name.
			LayerClassLoader layerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
					.getLayerClassLoader(layerCode);
			try {
				Class<? extends DravedorClass> abstractClazz = layerClassLoader.loadClass(clsName);

				Method method = null;
				try {
					// getMethod finds only public methods, including inherited ones, and matches
					// the appended parameter types exactly and in order.
					if (parameterTypes == null || parameterTypes.isEmpty()) {
						method = abstractClazz.getMethod(methodName);
					} else {
						method = abstractClazz.getMethod(methodName, parameterTypes.toArray(new Class[parameterTypes.size()]));
					}
					method.setAccessible(true);
				} catch (NoSuchMethodException e1) {
					throw new ERPException(ERPExceptionType.ERROR,
							String.format("构造应用实体【%s %s %s】不存在【%s】方法", namespaceId, entityType, entityName, methodName),
							e1);
				}

				Object abstractInstance = null;
				try {
					// Methods annotated with Util are called on the object returned by the class's
					// static no-argument util method. All other methods are called on a fresh
					// object from its static newInstance method. If either method is missing or
					// fails, it is reported as an instance construction error.
					if (method.isAnnotationPresent(Util.class)) {
						Method utilMethod = abstractClazz.getMethod("util", (Class<?>[]) null);
						abstractInstance = utilMethod.invoke(null);
					} else {
						Method newInstanceMethod = abstractClazz.getMethod("newInstance", (Class<?>[]) null);
						abstractInstance = newInstanceMethod.invoke(null);
					}
				} catch (NoSuchMethodException | SecurityException | IllegalAccessException
						| IllegalArgumentException | InvocationTargetException e) {
					throw new ERPException(ERPExceptionType.ERROR,
							String.format("构造应用【%s %s %s】实例异常", namespaceId, entityType, entityName), e);
				}

				// The argument count must equal the method's parameter count. For a call with no
				// parameters the array is null, which Method.invoke accepts.
				Object[] args = convertParameters(method, parameterValues);
				
				Object result = method.invoke(abstractInstance, args);
				result = convertResult(result);
				return result;
			} catch (ClassNotFoundException e) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("应用【%s %s %s】实体类不存在", namespaceId, entityType, entityName), e);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
					| SecurityException e) {
				// When the invoked method itself throws an ERPException, InvocationTargetException
				// carries it as its cause, and it is rethrown unchanged so callers see the
				// original error. Other failures are wrapped, with the appended parameter types in
				// the message.
				if (e.getCause() != null && e.getCause() instanceof ERPException) {
					throw (ERPException) e.getCause();
				}
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("应用【%s %s %s】方法【%s %s】调用异常", namespaceId, entityType, entityName, methodName,
								parameterTypes),
						e);
			}
		}

		/**
		 * Builds the argument array for Method.invoke. It returns null when neither the method nor
		 * the collected values have parameters. Otherwise it checks that the counts agree, so a
		 * two-parameter method with one appended value throws a parameter count error.
		 */
		private Object[] convertParameters(Method method, List<Object> parameterValues) {
			Class<?>[] parameterTypes = method.getParameterTypes();
			if ((parameterTypes == null || parameterTypes.length == 0)
					&& (parameterValues == null || parameterValues.size() == 0)) {
				return null;
			}
			Object[] args = new Object[parameterValues.size()];

			if ((parameterTypes == null && parameterValues != null && parameterValues.size() > 0)
					|| (parameterValues == null && parameterTypes != null && parameterTypes.length > 0)
					|| (parameterTypes != null && parameterValues != null
							&& parameterTypes.length != parameterValues.size())) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("应用【%s %s %s】调用方法【%s】参数数量错误", namespaceId, entityType, entityName,
								method.getName()));
			}

			// Values are copied in append order, with no type conversion.
			for (int i = 0; i < parameterTypes.length; i++) {
				Class<?> methodParameterType = parameterTypes[i];
				Object parameterValue = parameterValues.get(i);
				if (DravedorRecord.class.isAssignableFrom(methodParameterType) && parameterValue instanceof Map) {
				}
				args[i] = parameterValue;
			}
			return args;
		}

		/**
		 * A DravedorRecord result becomes its map form. For a List, each DravedorRecord element is
		 * replaced through the list iterator, so the list the method returned is modified in place
		 * and returned. Other results, including null, pass through unchanged.
		 */
		private Object convertResult(Object result) {
			if (result instanceof DravedorRecord) {
				return ((DravedorRecord) result).castToMap();
			} else if (result instanceof List<?>) {
				ListIterator<Object> litr = ((List<Object>) result).listIterator();
				while (litr.hasNext()) {
					Object item = litr.next();
					if (item instanceof DravedorRecord) {
						Map<String, Object> map = ((DravedorRecord) item).castToMap();
						litr.set(map);
					}
				}
			}
			return result;
		}
	}

	/**
	 * Each call returns a new builder with empty parameter lists, so one GenericInvoke can serve
	 * several methods.
	 */
	public MethodInvoker obtainMethodInvoker(String methodName) {
		return new MethodInvoker(methodName);
	}
}
