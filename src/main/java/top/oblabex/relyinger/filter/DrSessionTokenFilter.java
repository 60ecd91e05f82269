package top.oblabex.relyinger.filter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import top.oblabex.api.exception.DidTokenException;
import top.oblabex.api.model.DidSessionToken;
import top.oblabex.relyinger.context.DrSessionTokenContext;

/**
 * Authentication filter for DID authentication.
 *
 */
@Slf4j
@Component
@Order(1)
public class DrSessionTokenFilter implements Filter {

    /**
     * Whether to skip token validation for OPTIONS requests.
     */
    private boolean skipOptionsMethod = true;

    /**
     * Exclude paths separated by comma.
     * Supports prefix matching with wildcard (*).
     */
    private String excludePaths = "/login,/health,/actuator/**";

    /**
     * Cached exclude path patterns for efficient matching.
     */
    private final Set<String> excludePathPrefixes = ConcurrentHashMap.newKeySet();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        log.info("DrSessionTokenFilter initialized");
        initExcludePaths();
    }

    /**
     * Initializes exclude paths from configuration.
     */
    private void initExcludePaths() {
        excludePathPrefixes.clear();
        if (excludePaths != null && !excludePaths.isEmpty()) {
           String[] paths = excludePaths.split(",");
           for (String path : paths) {
               String trimmed = path.trim();
               if (!trimmed.isEmpty()) {
                   excludePathPrefixes.add(trimmed);
                   log.debug("Added exclude path prefix: {}", trimmed);
               }
           }
        }

        excludePathPrefixes.add("/api/v1/auth/prepare");
        excludePathPrefixes.add("/api/v1/auth/validate");

        log.info("Exclude paths: {}", excludePathPrefixes);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        String method = httpRequest.getMethod();
        String requestUri = httpRequest.getRequestURI();

        log.debug("Processing request: {} {}", method, requestUri);

        if (skipOptionsMethod && "OPTIONS".equalsIgnoreCase(method)) {
            log.debug("Skipping token validation for OPTIONS request: {}", requestUri);
            chain.doFilter(request, response);
            return;
        }

        if (isExcludedPath(resolveRequestPath(httpRequest))) {
            log.debug("Skipping token validation for excluded path: {}", requestUri);
            chain.doFilter(request, response);
            return;
        }

        String ssToken = extractToken(httpRequest);

        if (ssToken == null) {
            log.warn("No ss-token found in request: {} {}", method, requestUri);
            sendUnauthorizedResponse(httpResponse, "Missing short session token!");
            return;
        }

        log.debug("The ss-token found in request.");

        try {
            DidSessionToken sessionToken = DrSessionTokenContext.validateToken(ssToken);
            if (sessionToken == null) {
                log.warn("Invalid ss-token found in request: {} {}", method, requestUri);
                sendUnauthorizedResponse(httpResponse, "Invalid short session token: " + ssToken);
                return;
            }

            if (sessionToken.beExpired()) {
                log.warn("Expired ss-token found in request: {} {}", method, requestUri);
                sendUnauthorizedResponse(httpResponse, "Expired short session token: " + ssToken);
                return;
            }
        } catch (DidTokenException ex) {
            log.warn("{} for ss-token found in request: {} {}", ex.getErrorType().getCode(), method, requestUri);
            sendUnauthorizedResponse(httpResponse, ex.getErrorType().getCode());
            return;
        } catch (Exception ex) {
            log.warn("Error ss-token found in request: {} {}", method, requestUri);
            sendUnauthorizedResponse(httpResponse, "Error short session token: " + ex.getMessage());
            return;
        }

        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
        log.info("DrSessionTokenFilter destroyed");
    }

    /**
     * Extracts ss-token from request.
     *
     * @param request HTTP request
     * @return Token string or null if not found
     */
    private String extractToken(HttpServletRequest request) {
        // Try SS-TOKEN header
        String ssTokenHeader = request.getHeader("ss-token");
        if (ssTokenHeader != null && !ssTokenHeader.trim().isEmpty()) {
            log.debug("Short session token extracted from SS-TOKEN header.");
            return ssTokenHeader;
        }

        log.debug("No short session token found in request!");
        return null;
    }

    /**
     * Builds the decoded and normalized request path, without path parameters.
     *
     * @param request HTTP request
     * @return the request path including the context path
     */
    private String resolveRequestPath(HttpServletRequest request) {
        String contextPath = request.getContextPath();
        String servletPath = request.getServletPath();
        String pathInfo = request.getPathInfo();
        return (contextPath == null ? "" : contextPath)
                + (servletPath == null ? "" : servletPath)
                + (pathInfo == null ? "" : pathInfo);
    }

    /**
     * Checks if the request URI matches any exclude path.
     * Supports prefix matching with wildcard (*) at the end.
     *
     * @param requestUri The request URI
     * @return true if the path should be excluded from filtering
     */
    private boolean isExcludedPath(String requestUri) {
        if (excludePathPrefixes.isEmpty()) {
            return false;
        }

        for (String prefix : excludePathPrefixes) {
            // Handle wildcard patterns
            if (prefix.endsWith("/**")) {
                // Match all sub-paths: /actuator/** matches /actuator/health, /actuator/info, etc.
                String basePrefix = prefix.substring(0, prefix.length() - 3);
                if (requestUri.equals(basePrefix) || requestUri.startsWith(basePrefix + "/")) {
                    return true;
                }
            } else if (prefix.endsWith("*")) {
                // Match prefix pattern: /api/health* matches /api/health, /api/healthy, etc.
                String basePrefix = prefix.substring(0, prefix.length() - 1);
                if (requestUri.startsWith(basePrefix)) {
                    return true;
                }
            } else {
                // Exact match or prefix match
                if (requestUri.equals(prefix) || requestUri.startsWith(prefix + "/")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends unauthorized response.
     *
     * @param response HTTP response
     * @param message  Error message
     * @throws IOException If writing response fails
     */
    private void sendUnauthorizedResponse(HttpServletResponse response, String message)
            throws IOException {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("application/json;charset=UTF-8");

        // Escape the message so it cannot break out of the JSON string
        String safeMessage = message == null ? null : message.replace("\\", "\\\\").replace("\"", "\\\"");

        String jsonResponse = String.format(
                "{\"code\":401,\"message\":\"%s\",\"timestamp\":%d}",
                safeMessage,
                System.currentTimeMillis()
        );

        response.getWriter().write(jsonResponse);
    }

    /**
     * Sets whether to skip token validation for OPTIONS requests.
     *
     * @param skipOptionsMethod true to skip OPTIONS requests
     * @return this filter
     */
    public DrSessionTokenFilter setSkipOptionsMethod(boolean skipOptionsMethod) {
        this.skipOptionsMethod = skipOptionsMethod;
        return this;
    }

    /**
     * Sets the exclude paths configuration.
     * @param excludePaths Comma-separated list of paths
     * @return this filter
     */
    public DrSessionTokenFilter setExcludePaths(String excludePaths) {
        this.excludePaths = excludePaths;
        initExcludePaths();
        return this;
    }
}
