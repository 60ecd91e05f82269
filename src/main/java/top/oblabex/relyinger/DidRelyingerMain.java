/*
 * Demo entry point that initializes the relying-party portal, then starts the web service.
 */
package top.oblabex.relyinger;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

import top.oblabex.api.model.DidWallet;

@Slf4j
@SpringBootApplication
public class DidRelyingerMain {

    public static void main(String[] args) {
        // Sets up the portal with a demo identifier, domain and local callback and certifier
        // endpoints, then logs the wallet's DID.
        DidWallet wallet = DidRelyingerPortal.initPortal(
                "demo",
                "www.domain.com",
                "http://127.0.0.1:8083/api/v1/auth/callback",
                "http://127.0.0.1:8082/api/v1/auth/oneWay");
        log.info(wallet.getDid().toString());
        SpringApplication.run(DidRelyingerMain.class, args);
    }

}
