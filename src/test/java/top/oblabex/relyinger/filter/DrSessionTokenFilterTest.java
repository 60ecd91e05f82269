/*
 * Calls DrSessionTokenFilter.doFilter on mock requests and judges whether the filter let a request
 * through by whether the chain recorded it. A request without an ss-token must be refused with 401
 * and a JSON message, unless the path is excluded, the method is OPTIONS, or the path is the
 * prepare or validate endpoint. A malformed token is refused with its error code.
 */
package top.oblabex.relyinger.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class DrSessionTokenFilterTest {

    private final DrSessionTokenFilter filter =
            new DrSessionTokenFilter().setExcludePaths("/actuator/**, /api/health*,/login");

    private MockFilterChain run(String method, String path, String ssToken, MockHttpServletResponse response)
            throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(method, path);
        // The servlet path is set as well as the URI, because a MockHttpServletRequest otherwise
        // has an empty servlet path.
        request.setServletPath(path);
        if (ssToken != null) {
            request.addHeader("ss-token", ssToken);
        }
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        return chain;
    }

    private boolean passes(String method, String path) throws Exception {
        // MockFilterChain keeps a request only when doFilter passes it on, so a non-null request
        // means the filter let it through.
        return run(method, path, null, new MockHttpServletResponse()).getRequest() != null;
    }

    @Test
    void missingTokenIsRefusedUnlessPathIsExcluded() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertNull(run("POST", "/api/v1/auth/test", null, response).getRequest());
        assertEquals(401, response.getStatus());
        assertTrue(response.getContentAsString().contains("\"message\":\"Missing short session token!\""));

        assertTrue(passes("OPTIONS", "/api/v1/auth/test"));
        assertTrue(passes("POST", "/api/v1/auth/prepare"));
        assertTrue(passes("POST", "/api/v1/auth/validate"));
        assertTrue(passes("GET", "/actuator"));
        assertTrue(passes("GET", "/actuator/info"));
        assertTrue(passes("GET", "/api/healthy"));
        assertTrue(passes("POST", "/login"));
        assertTrue(passes("POST", "/login/x"));
        assertEquals(false, passes("POST", "/loginx"));
        assertEquals(false, passes("GET", "/actuatorx"));

        // The new list replaces the old one rather than adding to it, so /login is refused
        // afterwards. prepare still passes whatever list is configured.
        filter.setExcludePaths("/other");
        assertEquals(false, passes("POST", "/login"));
        assertTrue(passes("POST", "/api/v1/auth/prepare"));
    }

    @Test
    void badTokenIsRefusedWithItsErrorCode() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertNull(run("POST", "/api/v1/auth/test", "not-a-token", response).getRequest());
        assertEquals(401, response.getStatus());
        // The body must carry the TokenErrorType code name, not only its message.
        assertTrue(response.getContentAsString().contains("INVALID_SHORT_SESSION_TOKEN"));
    }
}
