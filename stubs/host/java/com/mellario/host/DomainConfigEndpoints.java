/*
 * The market server stand-in's domain config endpoint, /mis/communityDomainConfig (issue: domain
 * config). Written with the client packets of that issue.
 */
package com.mellario.host;

final class DomainConfigEndpoints {
    private DomainConfigEndpoints() {
    }

    static void register(MarketServer server) {
    }
}
