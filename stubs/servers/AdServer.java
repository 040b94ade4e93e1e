// Stand-in for the ad server of the bundled ad SDK (an ad service that can't be had here).
// GET /ad?keyword=K&size=WxH[&category=C]: a keyword with a campaign gets a plain placeholder
// creative of that size (200, HTML whose link is the click-through), any other keyword no fill
// (204); a request without keyword or size is refused (400).
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdServer extends StandInServer {
    private final Set<String> campaigns = ConcurrentHashMap.newKeySet();

    public AdServer() throws IOException {
        super(0, "/ad");
    }

    /** Ads are served for this partner keyword from now on. */
    public void addCampaign(String keyword) {
        campaigns.add(keyword);
    }

    @Override
    protected void handle(HttpExchange exchange, Map<String, String> query) throws IOException {
        String keyword = query.get("keyword");
        String size = query.get("size");
        if (keyword == null || size == null || !size.matches("\\d+x\\d+")) {
            send(exchange, 400, "keyword and size are required");
        } else if (!campaigns.contains(keyword)) {
            send(exchange, 204, null);
        } else {
            String[] wh = size.split("x");
            send(exchange, 200, "<html><body style=\"margin:0\"><a href=\"https://advertiser.example/offer?k=" + keyword
                    + "\" style=\"display:block;width:" + wh[0] + "px;height:" + wh[1]
                    + "px;background:#FFCC80;color:#000;text-align:center\">Ad " + size + "</a></body></html>");
        }
    }
}
