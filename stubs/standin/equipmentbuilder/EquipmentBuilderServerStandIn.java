/*
 * Stand-in for the design tool's Equipment Builder server (the launcher's "equbuildsrv", a host
 * program that is not in this tree), not the real thing. It listens on localhost at the port it is
 * given and speaks the line protocol of EquipmentBuilderSocket / EquipmentBuilderServerMessages:
 * CONNECT, PING, OPEN_CONNECTION, CLOSE_CONNECTION -> READY; START -> CONTINUE; RENDER -> CONTINUE,
 * then it reads the request line (CcnEquipmentRequest.serialize) and answers CONTINUE and one
 * response line (read by CcnEquipmentResponse.loadResponseString); STOP -> BYE, and it ends.
 * For each render it writes, under the request's logic and view paths, NAME.equipment (a GCP
 * program without blocks, bundled by the tree's Bundle tool, whose auto_version is its signature
 * as CoreEquipmentNode checks it) and NAME.view (a CJV 1.0 view), NAME made from the request's
 * PIC type, or ccn_generic where the request has none or No_PIC. It holds no product data.
 *
 * Usage: java standin.equipmentbuilder.EquipmentBuilderServerStandIn PORT
 */
package standin.equipmentbuilder;

import com.callazo.green.core.utility.Bundle;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EquipmentBuilderServerStandIn
{
    public static void main(String[] args) throws Exception
    {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("localhost"));
        System.out.println("Equipment Builder stand-in listening on port " + args[0]);
        while (true)
        {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    private static void serve(Socket client)
    {
        try (Socket s = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true))
        {
            for (String line; (line = in.readLine()) != null; )
            {
                System.out.println("request " + line);
                if (line.equals("STOP"))
                {
                    out.println("BYE");
                    System.exit(0);
                }
                else if (line.equals("START"))
                    out.println("CONTINUE");
                else if (line.equals("RENDER"))
                {
                    out.println("CONTINUE");
                    String response = render(in.readLine());
                    out.println("CONTINUE");
                    out.println(response);
                }
                else
                    out.println("READY");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Writes the equipment and view of the request and answers where they are. */
    static String render(String request) throws Exception
    {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        NodeList pic = root.getElementsByTagName("pic-type");
        String picType = pic.getLength() == 0 ? "No_PIC" : pic.item(0).getTextContent().trim();
        boolean generic = picType.isEmpty() || picType.equals("No_PIC");
        String name = generic ? "ccn_generic" : "ccn_" + picType.toLowerCase().replaceAll("[^a-z0-9]", "_");

        File programs = new File(text(root, "logic-path"));
        programs.mkdirs();
        File xml = new File(programs, name + ".xml");
        Files.write(xml.toPath(), ("<GCP reference-name=\"" + name + "\" gcp-type=\"BEQU\">"
                + "<NODE reference-name=\"equipment_info\">"
                + "<ENUMERATED reference-name=\"equipment_classification\" value=\"0\"/>"
                + "<STRING reference-name=\"driver_classifications\"/>"
                + "<INTEGER reference-name=\"auto_version\" value=\"" + signature("normal") + "\"/></NODE>"
                + "<NODE reference-name=\"blocks\"/><NODE reference-name=\"display\"/><NODE reference-name=\"execution\"/></GCP>")
                .getBytes(StandardCharsets.UTF_8));
        new Bundle(xml.getPath()).zipFiles();

        File views = new File(text(root, "view-path"));
        views.mkdirs();
        File view = new File(views, name + ".view");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(view)))
        {
            zip.putNextEntry(new ZipEntry(name + ".cjv"));
            zip.write(("<cjv xmlns=\"http://www.callazo.com/cjv1.0\"><meta-inf>"
                    + "<action type=\"graphics\"/><action-category type=\"default\"/><instance default-name=\"" + name + "\"/>"
                    + "<facet type=\"view\"/><ui-target type=\"wap\"/></meta-inf></cjv>").getBytes(StandardCharsets.UTF_8));
        }

        return "<response><logic-path>" + new File(programs, name + ".equipment").getPath() + "</logic-path>"
                + "<make-dot-logic>true</make-dot-logic><view-path>" + view.getPath() + "</view-path><view>true</view>"
                + "<is-generic>" + generic + "</is-generic><render-success>true</render-success></response>";
    }

    private static String text(Element root, String tag)
    {
        return root.getElementsByTagName(tag).item(0).getTextContent();
    }

    /** CoreEquipmentNode's signature: each lower-cased character folded in as signature * 13 + c. */
    private static int signature(String s)
    {
        int signature = 0;
        for (char c : s.toLowerCase().toCharArray())
            signature = signature * 13 + c;
        return signature;
    }
}
