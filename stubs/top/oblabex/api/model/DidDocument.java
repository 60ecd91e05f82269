/*
 * Stand-in for the DID SDK's DidDocument: the service endpoints of a DID, one per service type.
 */
package top.oblabex.api.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import top.oblabex.api.enums.ServiceType;

@Getter
public class DidDocument {
    private final Map<ServiceType, String> services = new ConcurrentHashMap<>();

    /**
     * @return the endpoint of the service of that type, or null
     */
    public String findServiceByType(ServiceType type) {
        return services.get(type);
    }
}
