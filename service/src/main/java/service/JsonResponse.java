package service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Answer of a service: a status and a result, sent as one JSON line.
 *
 * @param <S> Status type.
 * @param <R> Result type.
 */
public class JsonResponse<S, R> {
  public S status;
  public R result;

  private final transient Class<S> sClass;
  private final transient Class<R> rClass;

  /**
   * Instantiates a new response with neither status nor result.
   *
   * @param sClass Status class.
   * @param rClass Result class.
   */
  public JsonResponse(Class<S> sClass, Class<R> rClass) {
    this.sClass = sClass;
    this.rClass = rClass;
  }

  /**
   * Returns this response as a JSON formatted String.
   *
   * @return JSON formatted String.
   */
  public String toJSON() {
    return new Gson().toJson(this, TypeToken.getParameterized(JsonResponse.class, sClass, rClass).getType());
  }
}
