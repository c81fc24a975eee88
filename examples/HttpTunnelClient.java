// Example (not part of the product, not in the build): the client tool's part of the HTTP tunnel
// over BACnet (the tool is a separate product, not in this tree). It starts the tunnel's client end
// with the settings of a properties file and forwards the browser connections taken on
// client.proxyport to the server's tunnel (HttpProxyService), which hands them to its web server.
// Run it from target/classes:
//   java -cp ".:../lib/*" ../../examples/HttpTunnelClient.java client.properties
// client.properties, one setting a line, for a client on BACnet/IP network 1 beside the server's
// connection (client.connection=rnet with client.rnet.clientport takes the local Rnet port instead):
//   client.connection=bacnetip, client.bacnetip.clientaddress=127.0.0.73:47809,
//   client.bacnetip.clientnetwork=1, client.clientinstance=12345, client.serveraddress=127.0.0.1:47808,
//   client.servernetwork=1, client.serverinstance=249999 (the server's device), client.proxyport=8081
import com.callazo.green.common.CJProperties;
import com.callazo.green.core.comm.proxy.HttpProxyService;
import com.callazo.green.core.main.Core;
import java.io.FileInputStream;
import java.io.InputStream;

public class HttpTunnelClient {
    public static void main(String[] a) throws Exception {
        CJProperties props = new CJProperties();
        // a[0] is the properties file; running without an argument fails here.
        try (InputStream in = new FileInputStream(a[0])) { props.load(in); }
        // the name HttpProxyServiceConsumer hands the server's answers to
        Core.registerService("HttpProxyService", new HttpProxyService());
        ((HttpProxyService) Core.findService("HttpProxyService", false)).startForHttpProxy(false, props);
    }
}
