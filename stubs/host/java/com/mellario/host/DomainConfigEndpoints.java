/*
 * The market server stand-in's domain config endpoint, /mis/communityDomainConfig.
 * Stands in for the market server's domain service: it reads the app's
 * DomainConfigRequest, gives each call a new session id and answers every domain type the app asks
 * for with this server's own address. The server also goes by a second name, its sub-domain
 * (localhost instead of 127.0.0.1, same port): the download, MRP and plugin domains and the log
 * upload command are sent there, so that the app's routing through the answer can be seen.
 */
package com.mellario.host;

import com.mellario.moposns.api.bean.DomainConfigInfo;
import com.mellario.moposns.client.DomainConfigRequest;
import com.mellario.moposns.client.DomainConfigResponse;
import com.mellario.moposns.client.common.DomainConfigReqItem;
import com.mellario.moposns.client.common.DomainConfigRspConcurrencyItem;
import com.mellario.moposns.client.common.DomainConfigRspConcurrencyItems;
import com.mellario.moposns.client.common.DomainConfigRspItem;
import com.mellario.moposns.client.common.DomainConfigRspItems;

import java.util.ArrayList;
import java.util.UUID;

public final class DomainConfigEndpoints {
    /** The command the answer sends to the sub-domain. */
    public static final String SUB_DOMAIN_COMMAND = "/appLog/clientLog";

    private DomainConfigEndpoints() {
    }

    /** The server's second name, which the answer gives as its sub-domain. */
    public static String subDomainUrl(MarketServer server) {
        return "http://localhost:" + server.port();
    }

    static void register(final MarketServer server) {
        server.handleTlv("/mis/communityDomainConfig", DomainConfigRequest.class,
                new MarketServer.Packets<DomainConfigRequest>() {
                    @Override
                    public Object answer(DomainConfigRequest request) {
                        DomainConfigResponse response = new DomainConfigResponse();
                        response.setSessionId(UUID.randomUUID().toString());

                        ArrayList<DomainConfigRspItem> domains = new ArrayList<DomainConfigRspItem>();
                        if (request.getDomainConfigItems() != null
                                && request.getDomainConfigItems().getDomainConfigItemList() != null) {
                            for (DomainConfigReqItem asked : request.getDomainConfigItems().getDomainConfigItemList()) {
                                DomainConfigRspItem domain = new DomainConfigRspItem();
                                domain.setDomainType(asked.getDomainType());
                                domain.setDomainURL(asked.getDomainType() == DomainConfigInfo.DOMAIN_TYPE_COMMPROTOCOL
                                        ? server.url() : subDomainUrl(server));
                                domains.add(domain);
                            }
                        }
                        DomainConfigRspItems items = new DomainConfigRspItems();
                        items.setDomainConfigResponseItemList(domains);
                        response.setDomainConfigResponseItems(items);

                        DomainConfigRspConcurrencyItem route = new DomainConfigRspConcurrencyItem();
                        route.setSubDomainType(SUB_DOMAIN_COMMAND);
                        route.setSubDomainURL(subDomainUrl(server));
                        ArrayList<DomainConfigRspConcurrencyItem> routes = new ArrayList<DomainConfigRspConcurrencyItem>();
                        routes.add(route);
                        DomainConfigRspConcurrencyItems concurrency = new DomainConfigRspConcurrencyItems();
                        concurrency.setDomainConfigRespConcurrencyUrlItemList(routes);
                        response.setDomainConfigRespConcurrencyItems(concurrency);
                        return response;
                    }
                });
    }
}
