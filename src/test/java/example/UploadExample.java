/*
 * Runs a standalone loopback server whose /upload servlet passes each POST to the upload
 * component. It writes a plain-text report with one line per item, giving form name and value,
 * plus type, size and path for files. The monitor's final counters follow at the end. A
 * DEXTUploadException becomes a 400 response whose body is the error message. main blocks in join
 * until the server stops.
 */
package example;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import brarerix.dextupload.DEXTUploadException;
import brarerix.dextupload.FileItem;
import brarerix.dextupload.UploadMonitor;
import brarerix.dextupload.UploadRequest;

/**
 * 예제: 임베디드 Jetty(서블릿 컨테이너의 역할)에서 /upload 서블릿이 업로드 컴포넌트를 호출한다
 * 시스템 속성: port (기본 8080), dextupload.license (라이센스 파일 경로)
 */
public class UploadExample
{
    public static void main(String[] args) throws Exception
    {
        // Integer.getInteger reads the port system property and falls back to 8080 when it is
        // absent or not a number.
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("port", 8080)));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(UploadServlet.class, "/upload");
        server.setHandler(context);
        server.start();
        server.join();
    }

    public static class UploadServlet extends HttpServlet
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
        {
            UploadRequest upload = new UploadRequest(request);
            UploadMonitor monitor = new UploadMonitor();
            // When the property is unset the path is empty, and upload refuses that with code 39.
            upload.setLicensePath(System.getProperty("dextupload.license", ""));
            upload.setMonitor(monitor);

            // The content type is set before getWriter, so the writer encodes non-ASCII names as
            // UTF-8.
            response.setContentType("text/plain; charset=UTF-8");
            PrintWriter out = response.getWriter();
            try {
                for (FileItem item : upload.upload().getItems()) {
                    out.print(item.getFormName() + " = " + item.getValue());
                    // Only file items have a temp file; form values print their name and value
                    // alone.
                    if (item.getTempFile() != null) {
                        out.print(" (" + item.getContentType() + ", " + item.getTempFile().length() + " bytes, " + item.getTempFile() + ")");
                    }
                    out.println();
                }
                out.println("monitor: total " + monitor.getTotalSize() + ", remaining " + monitor.getRemaindSize()
                        + ", last file " + monitor.FileName + ", ended " + monitor.isTransferEnded());
            } catch (DEXTUploadException e) {
                // upload throws before any item line is printed, so the body holds only the
                // message.
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                out.println(e.getMessage());
            }
        }
    }
}
