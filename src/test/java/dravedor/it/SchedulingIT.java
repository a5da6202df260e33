/*
 * Checks scheduled jobs end to end on the shared topology. The class setup installs one signed
 * application whose compiled class carries two annotated jobs. Each test then lists or triggers
 * jobs, either over the domain's HTTP scheduling endpoints or through the OS's SchedulingAdmin
 * object. A trigger's HTTP reply only acknowledges the request, so the actual result is read back
 * by polling the OS log for the trigger id. The last test disables the application and re-enables
 * it, restoring the installed state the other tests rely on.
 */
package dravedor.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Scheduled jobs on the domain: the jobs of an installed application's class, triggered runs reported to the OS. */
public class SchedulingIT {
	static DravedorInstance domain;
	/**
	 * Read from the metadata of the first host registered under the domain's service name; every
	 * domain HTTP call in this class passes it as the access_token parameter.
	 */
	static String token;

	@BeforeClass
	public static void installApplication() throws Exception {
		Topology.start();
		domain = Topology.domain;
		token = Topology.accessToken("dravedor-boot-namespace-alpha");
		// The write job writes the text, an "@" and the id of the session user it runs as into the
		// file named in its params, so the file shows both that it ran and for whom.
		byte[] classes = Packages.jar(Map.of("it.sched.layers.app.classes.OrderServiceBase", "package it.sched.layers.app.classes;\n"
				+ "public abstract class OrderServiceBase extends dravedor.erp.gotmodel.cls.DravedorClass {\n"
				+ "  public static OrderService newInstance() { return new OrderService(); }\n}\n",
				"it.sched.layers.app.classes.OrderService", "package it.sched.layers.app.classes;\n"
						+ "public class OrderService extends OrderServiceBase {\n"
						+ "  @dravedor.erp.framework.scheduling.annotation.ScheduleJob(value = \"it.sched.nightly\", cron = \"0 0 2 * * ?\")\n"
						+ "  public void nightly() { }\n"
						+ "  @dravedor.erp.framework.scheduling.annotation.ScheduleJob(value = \"it.sched.write\", cron = \"0 */5 * * * ?\")\n"
						+ "  public void write(java.util.Map<String, String> params) throws java.io.IOException {\n"
						+ "    java.nio.file.Files.writeString(java.nio.file.Path.of(params.get(\"file\")), params.get(\"text\") + \"@\"\n"
						+ "        + dravedor.erp.framework.security.UserSession.current().getUserId());\n  }\n}\n"));
		Object manager = Packages.platform(domain, "com.calvito.core.ApplicationManager");
		domain.invoke(manager, "installApplication", Packages.signedPackage(domain, "it.sched", "1.0",
				Packages.got("it.sched", Packages.table("it.sched", "ItSchedOrder", "20000001")), classes, false, 30), null);
	}

	/**
	 * Returns the "jobs" array of the domain's listing; the tests compare entries as whole
	 * objects, so an entry must hold exactly name and cron to match.
	 */
	static JSONArray jobs() throws Exception {
		return JSON.parseObject(domain.get("os/domain/scheduling/jobs", "access_token", token).body()).getJSONArray("jobs");
	}

	static JSONObject trigger(String triggerId, String jobName, Map<String, String> params, String user) throws Exception {
		// A null run user is left out of the JSON, since fastjson drops null values by default.
		String request = new JSONObject().fluentPut("triggerId", triggerId).fluentPut("jobName", jobName).fluentPut("params", params)
				.fluentPut("runUserId", user).toJSONString();
		return JSON.parseObject(domain.send("os/domain/scheduling/triggerJob", "application/json", request, "access_token", token).body());
	}

	/** The outcome the OS's SchedulingAdmin recorded for the trigger. */
	static String outcome(String triggerId) throws Exception {
		// Polls up to 50 rounds, with 100 ms between rounds (about five seconds), re-reading the
		// whole log each round. The sleep sits in the update clause, so it runs only after a round
		// without a match. The first matching line wins, which is why every trigger id is a fresh
		// UUID.
		for (int i = 0; i < 50; i++, Thread.sleep(100)) {
			for (String line : Files.readAllLines(Topology.os.home.resolve("logs/dravedor.log"))) {
				if (line.contains("triggerId=" + triggerId))
					return line;
			}
		}
		throw new AssertionError("no outcome for " + triggerId);
	}

	@Test
	public void jobsOfLoadedClassesAreListed() throws Exception {
		assertTrue(jobs().contains(new JSONObject().fluentPut("name", "it.sched.nightly").fluentPut("cron", "0 0 2 * * ?")));
		assertTrue(jobs().contains(new JSONObject().fluentPut("name", "it.sched.write").fluentPut("cron", "0 */5 * * * ?")));
	}

	@Test
	public void aTriggeredJobRunsAsTheUserAndItsOutcomeReachesTheOs() throws Exception {
		// A random name under the domain home keeps a file from an earlier run from being read as
		// this run's result.
		Path file = domain.home.resolve("job-" + UUID.randomUUID());
		String triggerId = UUID.randomUUID().toString();
		// This 200 only acknowledges the trigger; the job's own result is checked through outcome
		// below.
		assertEquals(200, trigger(triggerId, "it.sched.write", Map.of("file", file.toString(), "text", "ran"), "zhou").getIntValue("errcode"));
		assertTrue(outcome(triggerId).contains("errcode=200"));
		assertEquals("ran@zhou", Files.readString(file));

		String unknown = UUID.randomUUID().toString();
		// Even an unknown job name is acknowledged with 200; the failure shows only in the
		// recorded outcome, as errcode 500 plus the not-found message naming the job.
		assertEquals(200, trigger(unknown, "it.sched.none", Map.of(), null).getIntValue("errcode"));
		assertTrue(outcome(unknown).contains("errcode=500"));
		assertTrue(outcome(unknown).contains("调度任务【it.sched.none】未找到"));
	}

	@Test
	public void theOsTriggersAndListsJobsOnTheDomain() throws Exception {
		Object admin = Packages.platform(Topology.os, "dravedor.os.scheduling.SchedulingAdmin");
		// The OS is asked for the handlers of domain "alpha"; each entry is a map carrying at
		// least "name".
		List<?> jobs = (List<?>) Topology.os.invoke(admin, "getJobHandlers", "alpha");
		assertTrue(jobs.stream().anyMatch(job -> "it.sched.nightly".equals(((Map<?, ?>) job).get("name"))));

		// The request is built through the OS webapp's class loader, so its type is the one that
		// SchedulingAdmin.triggerJob accepts there.
		Object request = Topology.os.webappClassLoader().loadClass("dravedor.os.web.model.TriggerJobRequest").getDeclaredConstructor().newInstance();
		String triggerId = UUID.randomUUID().toString();
		Topology.os.invoke(request, "setTriggerId", triggerId);
		Topology.os.invoke(request, "setJobName", "it.sched.nightly");
		Topology.os.invoke(admin, "triggerJob", "alpha", request);
		assertTrue(outcome(triggerId).contains("errcode=200"));
	}

	@Test
	public void jobsGoWithTheirApplication() throws Exception {
		Object manager = Packages.platform(domain, "com.calvito.core.ApplicationManager");
		// Once the application is disabled, its jobs disappear from the listing and can no longer
		// be found when triggered.
		domain.invoke(manager, "disableApplication", "it.sched");
		try {
			assertTrue(jobs().stream().noneMatch(job -> ((JSONObject) job).getString("name").startsWith("it.sched.")));
			String triggerId = UUID.randomUUID().toString();
			trigger(triggerId, "it.sched.nightly", Map.of(), null);
			assertTrue(outcome(triggerId).contains("调度任务【it.sched.nightly】未找到"));
		} finally {
			// Re-enabling in finally runs even when an assertion fails, so later tests in this JVM
			// still find the jobs.
			domain.invoke(manager, "enableApplication", "it.sched");
		}
		assertTrue(jobs().contains(new JSONObject().fluentPut("name", "it.sched.nightly").fluentPut("cron", "0 0 2 * * ?")));
	}
}
