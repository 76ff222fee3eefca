/*
 * Retrofit declarations for the task page, each returning an RxJava Observable of RetrofitResult.
 * getTaskList and getUserTasks send the same GET with the same parameters. getReward,
 * getTaskReward and receiveTaskReward send the same form POST, so within each group the methods
 * are interchangeable.
 */
package com.tallatix.android.network.api;

import com.tallatix.android.model.RetrofitResult;
import com.tallatix.android.model.json.TaskGet;
import com.tallatix.android.model.json.result.TaskData;
import com.tallatix.android.model.json.result.TaskTagResult;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The user's tasks (type 0 daily, 1 growth, 2 weekly), their rewards, and the tab the task page
 * opens on.
 */
public interface TaskService {

    /**
     * userId and type travel in the query string, e.g. ?userId=...&type=0.
     */
    @GET("/api/task/list")
    Observable<RetrofitResult<TaskData>> getTaskList(@Query("userId") String userId, @Query("type") int type);

    @GET("/api/task/list")
    Observable<RetrofitResult<TaskData>> getUserTasks(@Query("userId") String userId, @Query("type") int type);

    /**
     * taskId and dataType travel as url-encoded form fields in the POST body.
     */
    @FormUrlEncoded
    @POST("/api/task/reward")
    Observable<RetrofitResult<TaskGet>> getReward(@Field("taskId") String taskId, @Field("dataType") String dataType);

    @FormUrlEncoded
    @POST("/api/task/reward")
    Observable<RetrofitResult<TaskGet>> getTaskReward(@Field("taskId") String taskId,
                                                      @Field("dataType") String dataType);

    @FormUrlEncoded
    @POST("/api/task/reward")
    Observable<RetrofitResult<TaskGet>> receiveTaskReward(@Field("taskId") String taskId,
                                                          @Field("dataType") String dataType);

    /**
     * Asks for the tag of a single task, identified only by its id.
     */
    @GET("/api/task/tag")
    Observable<RetrofitResult<TaskTagResult>> fetchTaskTag(@Query("taskId") String taskId);
}
