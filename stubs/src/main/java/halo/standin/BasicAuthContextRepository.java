/*
 * Part of the Halo host stand-in: the sign-in stand-in. The user name of an HTTP Basic header is
 * trusted (no password store); without one the request is anonymous, as in Halo. The user named by
 * the system property halo.admin (default "admin") holds Halo's super role.
 */
package halo.standin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.infra.AnonymousUserConst;

public final class BasicAuthContextRepository implements ServerSecurityContextRepository {

    static final String SUPER_ROLE = "ROLE_super-role";
    static final String AUTHENTICATED_ROLE = "ROLE_authenticated";

    @Override
    public Mono<Void> save(ServerWebExchange exchange, SecurityContext context) {
        return Mono.empty();
    }

    @Override
    public Mono<SecurityContext> load(ServerWebExchange exchange) {
        return Mono.just(new SecurityContextImpl(authenticate(exchange)));
    }

    static org.springframework.security.core.Authentication authenticate(ServerWebExchange exchange) {
        String header = exchange.getRequest().getHeaders().getFirst(HttpHeaders.AUTHORIZATION);
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                StandardCharsets.UTF_8);
            String username = decoded.contains(":") ? decoded.substring(0, decoded.indexOf(':')) : decoded;
            if (!username.isBlank()) {
                var authorities = username.equals(System.getProperty("halo.admin", "admin"))
                    ? List.of(new SimpleGrantedAuthority(AUTHENTICATED_ROLE), new SimpleGrantedAuthority(SUPER_ROLE))
                    : List.of(new SimpleGrantedAuthority(AUTHENTICATED_ROLE));
                return UsernamePasswordAuthenticationToken.authenticated(username, null, authorities);
            }
        }
        return new AnonymousAuthenticationToken("anonymous", AnonymousUserConst.PRINCIPAL,
            List.of(new SimpleGrantedAuthority(AnonymousUserConst.Role)));
    }
}
