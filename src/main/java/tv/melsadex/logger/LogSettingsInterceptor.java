package tv.melsadex.logger;

/**
 * Implemented by the app: the entries it puts in the form go into every remote payload.
 */
public interface LogSettingsInterceptor {

    void interceptPostRequest(MultipartForm form);
}
