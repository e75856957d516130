/*
 * Builds a BingImageSearchResponse whose only content is a one-item errors list holding the given
 * code and message. value is never assigned here, and callers tell failures from results by a
 * non-null errors list.
 */
package app.normeren;

import com.selverix.blur.model.BingImageSearchResponse;

import java.util.ArrayList;
import java.util.List;

public abstract class ErrorResponseBuilder {

    public static BingImageSearchResponse create(String errorCode, String errorMessage) {
        com.selverix.blur.model.Error error = new com.selverix.blur.model.Error();
        error.code = errorCode;
        error.message = errorMessage;
        List<com.selverix.blur.model.Error> errors = new ArrayList<>(1);
        errors.add(error);
        BingImageSearchResponse response = new BingImageSearchResponse();
        response.errors = errors;
        return response;
    }
}
