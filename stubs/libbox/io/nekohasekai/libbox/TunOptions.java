// Stand-in for sing-box's libbox (a gomobile AAR that no registry serves): the TUN settings that the core
// hands to PlatformInterface.openTun, read from the config's tun inbound.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TunOptions {
    private final JSONObject inbound;

    TunOptions(JSONObject tunInbound) {
        inbound = tunInbound;
    }

    public int getMTU() {
        return inbound.optInt("mtu", 9000);
    }

    public boolean getAutoRoute() {
        return inbound.optBoolean("auto_route");
    }

    public boolean getStrictRoute() {
        return inbound.optBoolean("strict_route");
    }

    public DNSMode getDNSMode() {
        return new DNSMode(inbound.optString("dns_mode"));
    }

    public StringIterator getDNSServerAddress() {
        return strings("dns_address");
    }

    public RoutePrefixIterator getInet4Address() {
        return prefixes("address", false);
    }

    public RoutePrefixIterator getInet6Address() {
        return prefixes("address", true);
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return prefixes("route_address", false);
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return prefixes("route_address", true);
    }

    public RoutePrefixIterator getInet4RouteExcludeAddress() {
        return prefixes("route_exclude_address", false);
    }

    public RoutePrefixIterator getInet6RouteExcludeAddress() {
        return prefixes("route_exclude_address", true);
    }

    public RoutePrefixIterator getInet4RouteRange() {
        // The route_address values come back as they are. With none set this is empty, and
        // excluded addresses are not subtracted, whereas libbox builds the range from the whole
        // address space when auto_route is on.
        return getInet4RouteAddress();
    }

    public RoutePrefixIterator getInet6RouteRange() {
        return getInet6RouteAddress();
    }

    public StringIterator getIncludePackage() {
        return strings("include_package");
    }

    public StringIterator getExcludePackage() {
        return strings("exclude_package");
    }

    /** A field that holds one string or an array of strings. */
    private List<String> values(String field) {
        List<String> values = new ArrayList<>();
        JSONArray array = inbound.optJSONArray(field);
        if (array == null && inbound.has(field)) {
            values.add(inbound.optString(field));
        }
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.optString(i));
        }
        return values;
    }

    private StringIterator strings(String field) {
        List<String> values = values(field);
        Iterator<String> iterator = values.iterator();
        return new StringIterator() {
            private int left = values.size();

            @Override
            public int len() {
                return left;
            }

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public String next() {
                left--;
                return iterator.next();
            }
        };
    }

    private RoutePrefixIterator prefixes(String field, boolean ipv6) {
        List<RoutePrefix> prefixes = new ArrayList<>();
        for (String value : values(field)) {
            if (value.contains(":") == ipv6) {
                prefixes.add(new RoutePrefix(value));
            }
        }
        Iterator<RoutePrefix> iterator = prefixes.iterator();
        return new RoutePrefixIterator() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public RoutePrefix next() {
                return iterator.next();
            }
        };
    }

    /** The tun inbound's dns_mode. */
    public static final class DNSMode {
        private final String value;

        DNSMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
