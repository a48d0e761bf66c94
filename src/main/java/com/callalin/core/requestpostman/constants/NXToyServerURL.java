/*
 * Resolves the webshop and page server base URLs for whichever server environment is currently
 * selected. One static field holds that selection, starting at Live; setServerEnvironments changes
 * it for the whole process, and each getter reads it at call time, so only calls made after a
 * switch return the new environment's URLs.
 */
package com.callalin.core.requestpostman.constants;

import com.callalin.core.log.ToyLog;

/**
 * @file NXToyServerURL
 * @brief Server Url을 반환하는 함수의 집합
 * @details 기본적인 Server URL을 각 서버별로 반환 한다.
 */
public class NXToyServerURL {
    /**
     * @brief Server 별 이름
     *
     */
    public static enum ServerEnvironments {
        /**
         * The string passed here is what getValue returns and what the constructor logs.
         */
        Live("Live"),
        Stage("Stage"),
        Development("Development"),
        Local("Local");

        private String value;

        ServerEnvironments(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Each environment has one webshop URL and one page URL, and the two getters choose between
     * these pairs.
     */
    private static final String LIVE_WEBSHOP_URL = "https://shop.mp.publisher.example";
    private static final String STAGE_WEBSHOP_URL = "http://alpha-shop.mp.publisher.example";
    private static final String DEVELOPMENT_WEBSHOP_URL = "https://dev-shop.mp.publisher.example";
    private static String LOCAL_WEBSHOP_URL = "http://alpha-page.mp.publisher.example";
    private static final String LIVE_PAGE_URL = "https://m-page.publisher.example";
    private static final String STAGE_PAGE_URL = "http://alpha-page.mp.publisher.example";
    private static final String DEVELOPMENT_PAGE_URL = "https://mt-page.publisher.example";
    private static String LOCAL_PAGE_URL = "http://alpha-page.mp.publisher.example";

    /**
     * The two getters and the constructor all read this field; if null is set here, they throw
     * NullPointerException when they switch on it or call getValue.
     */
    private static ServerEnvironments SERVER_ENVIRONMENTS = ServerEnvironments.Live;

    /**
     * @brief Server 정보를 설정 시킨다.
     * @param serverEnvironments 설정할 Server 정보
     */
    public static void setServerEnvironments(ServerEnvironments serverEnvironments)
    {
        SERVER_ENVIRONMENTS = serverEnvironments;
    }

    /**
     * @brief 설정된 Server 정보를 반환한다.
     * @return 현재 설정된 Server
     */
    public static ServerEnvironments getServerEnvironments() {
        return NXToyServerURL.SERVER_ENVIRONMENTS;
    }

    /**
     * Only logs the selected environment; instances keep no state of their own.
     */
    public NXToyServerURL(){
        ToyLog.d("Server URL is " +SERVER_ENVIRONMENTS.getValue());
    }

    public static String getWebshopServerURL() {
        // Starts as Live but every case overwrites it; for example, after
        // setServerEnvironments(Stage) the Stage branch returns STAGE_WEBSHOP_URL.
        String tempUrl = LIVE_WEBSHOP_URL;

        switch (SERVER_ENVIRONMENTS) {
            case Live:
                tempUrl = LIVE_WEBSHOP_URL;
                break;
            case Stage:
                tempUrl = STAGE_WEBSHOP_URL;
                break;
            case Development:
                tempUrl = DEVELOPMENT_WEBSHOP_URL;
                break;
            case Local:
                tempUrl = LOCAL_WEBSHOP_URL;
                break;
            // Falls back to Live for any constant that lacks its own case; each of the four
            // current constants has one.
            default:
                tempUrl = LIVE_WEBSHOP_URL;
                break;
        }

        return tempUrl;
    }

    /**
     * Uses the same mapping as getWebshopServerURL over the page URLs, so Development yields
     * DEVELOPMENT_PAGE_URL.
     */
    public static String getPageServerURL() {
        String tempUrl = LIVE_PAGE_URL;

        switch (SERVER_ENVIRONMENTS) {
            case Live:
                tempUrl = LIVE_PAGE_URL;
                break;
            case Stage:
                tempUrl = STAGE_PAGE_URL;
                break;
            case Development:
                tempUrl = DEVELOPMENT_PAGE_URL;
                break;
            case Local:
                tempUrl = LOCAL_PAGE_URL;
                break;
            default:
                tempUrl = LIVE_PAGE_URL;
                break;
        }

        return tempUrl;
    }
}
