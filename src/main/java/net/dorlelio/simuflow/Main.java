/*
 * Assembles a sample two-task flow and a hand-built response, run and result, entirely through
 * builders, to show how the model types nest: requests sit inside tasks, tasks and flow settings
 * inside a flow, and a response inside a run inside a task result. No engine or HTTP client is
 * created here, so nothing is sent; the objects exist only as local values of main.
 */
package net.dorlelio.simuflow;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import net.dorlelio.simuflow.model.flow.Flow;
import net.dorlelio.simuflow.model.flow.FlowExecutionMode;
import net.dorlelio.simuflow.model.flow.FlowSettings;
import net.dorlelio.simuflow.model.request.Request;
import net.dorlelio.simuflow.model.request.RequestAuth;
import net.dorlelio.simuflow.model.request.RequestAuthType;
import net.dorlelio.simuflow.model.request.RequestBody;
import net.dorlelio.simuflow.model.request.RequestContentType;
import net.dorlelio.simuflow.model.request.RequestHeader;
import net.dorlelio.simuflow.model.request.RequestMethod;
import net.dorlelio.simuflow.model.response.Response;
import net.dorlelio.simuflow.model.response.ResponseStatus;
import net.dorlelio.simuflow.model.task.Task;
import net.dorlelio.simuflow.model.task.TaskResult;
import net.dorlelio.simuflow.model.task.TaskRun;
import net.dorlelio.simuflow.model.task.TaskSettings;

public class Main {

	/**
	 * Both tasks share one TaskSettings instance. If enabled, each task would make 10 runs 500 ms
	 * apart with a 5000 ms timeout. With maxFailureCount 3, the third failure stops a task, while
	 * the 50 percent rate check alone would wait for the sixth, since 6 × 100 > 50 × 10 but 5 ×
	 * 100 is not.
	 */
	static void main() {

		// --- Requests ---

		Request createUserRequest = Request.builder()
				.url("https://api.test.com/users")
				.method(RequestMethod.POST)
				.headers(List.of(
						new RequestHeader("Accept", "application/json", null)
				))
				.body(new RequestBody(
						"{ \"name\": \"John\", \"email\": \"john@test.com\" }",
						RequestContentType.RAW
				))
				.auth(new RequestAuth(
						RequestAuthType.BEARER,
						Map.of("token", "1234567890")
				))
				.build();

		// Differs from the create request only in URL and method and carries no body; the HTTP
		// layer never attaches a body to a GET anyway.
		Request getUserRequest = Request.builder()
				.url("https://api.test.com/users/1")
				.method(RequestMethod.GET)
				.headers(List.of(
						new RequestHeader("Accept", "application/json", null)
				))
				.auth(new RequestAuth(
						RequestAuthType.BEARER,
						Map.of("token", "1234567890")
				))
				.build();

		// --- Task Settings ---

		TaskSettings defaultSettings = TaskSettings.builder()
				.count(10)
				.delayMs(500)
				.timeoutMs(5000)
				.maxFailureCount(3)
				.maxFailureRate(50)
				.build();

		// --- Tasks ---

		Task createUserTask = Task.builder()
				.id("task-1")
				.name("Create User")
				.description("Test POST /users endpoint")
				.request(createUserRequest)
				.settings(defaultSettings)
				.build();

		// The id is more than a label: the task engine keys executions by it, so two tasks sharing
		// an id would overwrite each other's entry for lookup and cancel.
		Task getUserTask = Task.builder()
				.id("task-2")
				.name("Get User")
				.description("Test GET /users/:id endpoint")
				.request(getUserRequest)
				.settings(defaultSettings)
				.build();

		// --- Flow Settings ---

		FlowSettings flowSettings = FlowSettings.builder()
				.executionMode(FlowExecutionMode.SEQUENTIAL)
				.stopOnTaskFailure(true)
				.startDelayMs(0)
				.build();

		// --- Flow ---

		Flow flow = Flow.builder()
				.id("flow-1")
				.name("User API Flow")
				.description("End-to-end test of the user API")
				.tasks(List.of(createUserTask, getUserTask))
				.settings(flowSettings)
				.build();

		// --- Simulated Response ---

		Response exampleResponse = Response.builder()
				.statusCode(201)
				.body("{ \"id\": 1, \"name\": \"John\" }")
				.headers(List.of(
						new RequestHeader("Content-Type", "application/json", null)
				))
				.durationMs(120)
				.status(ResponseStatus.SUCCESS)
				.build();

		// --- Simulated Task Run ---

		TaskRun exampleRun = TaskRun.builder()
				.id("run-1")
				.timestamp(Instant.now())
				.response(exampleResponse)
				.durationMs(120)
				.success(true)
				.build();

		// --- Simulated Task Result ---

		TaskResult exampleResult = TaskResult.builder()
				.taskId("task-1")
				.totalRuns(10)
				.successCount(9)
				.failureCount(1)
				.avgDurationMs(135)
				.minDurationMs(98)
				.maxDurationMs(210)
				.runs(List.of(exampleRun))
				.build();
	}

}
