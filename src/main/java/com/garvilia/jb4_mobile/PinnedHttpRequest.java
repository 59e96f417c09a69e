/*
 * Builds and runs one HTTP or HTTPS request and returns the response body as text, or null on
 * failure. The constructor creates the connection object at once, so setHeader works only after
 * construction and before execute. addParam collects form fields that execute writes as a
 * URL-encoded body, for POST only. For HTTPS, execute connects and then requires that some
 * certificate in the platform-validated server chain has a SHA-256 public-key hash in the pin set
 * before anything is written or read. execute disconnects in its finally block, so each instance
 * serves one call.
 */
package com.garvilia.jb4_mobile;

import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PinnedHttpRequest {

    /**
     * Set true only for URLs with the https prefix; it picks which of the two connection fields
     * every later method uses.
     */
    Boolean isHttps = false;
    private URL url;
    private HttpsURLConnection httpsConnection;
    private HttpURLConnection httpConnection;
    private X509TrustManagerExtensions trustManagerExt;
    private Set<String> pinSet;
    /**
     * Holds form parameters for the POST body, not HTTP headers; real headers go to the connection
     * through setHeader.
     */
    Map<String, String> headers;
    String method;

    PinnedHttpRequest(String url, String method){
        URL current = null;

        // One cookie manager for the process, installed before the first connection opens, so
        // cookies carry over to later requests.
        if (CookieHandler.getDefault() == null) {
            // A cookie manager is installed only if none is set yet, so one manager is shared by
            // the whole process.
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }

        try{
            headers = new HashMap<String, String>();
            this.method = method;
            current = new URL(url);
            this.url = current;

            // Only this exact, case-sensitive prefix selects the pinned path; every other URL goes
            // through plain openConnection.
            if(url.startsWith("https://")){
                isHttps = true;
                httpsConnection = createSslConnection();
                httpsConnection.setRequestMethod(method);
                httpsConnection.setRequestProperty("User-Agent", this.getUserAgent());

                // Output must be enabled before connecting, or execute's getOutputStream call for
                // the POST body fails.
                if(method.equals("POST")){
                    httpsConnection.setDoOutput(true);
                }
            }
            else{
                httpConnection = (HttpURLConnection) current.openConnection();
                httpConnection.setRequestMethod(method);
                httpConnection.setRequestProperty("User-Agent", this.getUserAgent());

                if(method.equals("POST")){
                    httpConnection.setDoOutput(true);
                }
            }
        }
        catch(Exception ex){
            // Failures are swallowed here, so the connection field for the chosen scheme can stay
            // null; execute's catch blocks then return null.
            this.url = null;
        }
    }

    private HttpsURLConnection createSslConnection(){
        X509TrustManager x509TrustManager = null;
        HttpsURLConnection sslConnection = null;

        try{
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust anchors.
            tmf.init((KeyStore) null);

            TrustManager[] trustManager = tmf.getTrustManagers();

            // The first X509TrustManager found is used for chain validation.
            for (TrustManager trustManager1 : trustManager) {
                if (trustManager1 instanceof X509TrustManager) {
                    x509TrustManager = (X509TrustManager) trustManager1;
                    break;
                }
            }

            // The extensions wrapper gives checkServerTrusted a hostname and returns the validated
            // chain that verifyPins hashes.
            this.trustManagerExt = new X509TrustManagerExtensions(x509TrustManager);

            // prepare the URL connection
            sslConnection = (HttpsURLConnection)this.url.openConnection();

            // The single accepted pin, in the same form verifyPins computes: Base64 of a SHA-256
            // digest over a certificate's encoded public key.
            this.pinSet = Collections.singleton("OI86G4w7cb0q/wIvReEVV6ZoS38ie0boAHPw8/nRA2Q=");
        }
        catch(Exception ex){

        }

        return sslConnection;
    }

    public String execute(){
        OutputStreamWriter wr;
        BufferedReader rd;

        if(this.isHttps){
            try{
                // Server certificates exist only after the handshake, so connect comes first; pins
                // are checked before the body is written or the response read.
                httpsConnection.connect();
                verifyPins(trustManagerExt, httpsConnection, pinSet);
            }catch(Exception ex){
                ex.printStackTrace();
                if(httpsConnection!=null){
                    httpsConnection.disconnect();
                }
                return null;
            }
        }

        // Parameters are sent only for POST; for other methods addParam values are ignored.
        if(this.method.equals("POST")){
            try{
                if(this.isHttps){
                    wr = new OutputStreamWriter(httpsConnection.getOutputStream());	
                }
                else{
                    wr = new OutputStreamWriter(httpConnection.getOutputStream());
                }

                int i=0;		
                String data="";		

                // HashMap iteration order is unspecified, so field order can vary; {a=1, b="x y"}
                // becomes a=1&b=x+y in some order, since URLEncoder turns spaces into plus signs.
                Iterator it = headers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry)it.next();		

                    String key = (String)pairs.getKey();		
                    String val = (String)pairs.getValue();		

                    if(i==0){
                        data = URLEncoder.encode(key,"UTF-8")+"="+URLEncoder.encode(val,"UTF-8");
                    }
                    else{
                        data = data+"&"+URLEncoder.encode(key,"UTF-8")+"="+URLEncoder.encode(val,"UTF-8");
                    }
                    i++;		
                }
                wr.write(data);
                wr.flush();   	
            }catch(Exception ex){
                ex.printStackTrace();
            }		
        }

        try{
            if(isHttps){
                rd = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
            }
            else{
                rd = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));				
            }

            String line;				
            StringBuilder sb = new StringBuilder();				
            // readLine strips line terminators and each line gets "\n" back, so CRLF bodies come
            // back with LF only and a non-empty result ends with a newline.
            while((line=rd.readLine())!=null){	
                sb.append(line+"\n");				
            }				
            return sb.toString();		
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }finally{
            // Disconnecting in finally releases the connection whether reading succeeded or not,
            // which is why the instance cannot run twice.
            if(this.isHttps){
                if(httpsConnection!=null){
                    httpsConnection.disconnect();
                }		
            }
            else{
                if(httpConnection!=null){
                    httpConnection.disconnect();
                }		
            }
        }
    }

    /**
     * A repeated key overwrites the earlier value.
     */
    public void addParam(String key, String val){
        headers.put(key, val);
    }

    /**
     * Writes straight to the connection, so it must come before execute.
     */
    public void setHeader(String key, String value){
        if(isHttps){
            httpsConnection.setRequestProperty(key, value);
        }
        else{
            httpConnection.setRequestProperty(key, value);
        }
    }

    /**
     * Hashes each certificate of the validated chain in order and returns at the first hash found
     * in pinSet. If none matches, it throws, and the message lists every certificate's hash and
     * subject; a missing SHA-256 algorithm is rethrown as SSLException.
     */
    private void verifyPins(X509TrustManagerExtensions x509mgr, HttpsURLConnection sslConnection, Set<String> pinSet) throws SSLException {
        String cns = "";

        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");

            List<X509Certificate> chain = getServerChain(x509mgr, sslConnection);

            for(X509Certificate cert : chain){
                byte[] key = cert.getPublicKey().getEncoded();

                digester.update(key,0,key.length);
                // digest() resets the digester, so each certificate's hash is independent of the
                // ones before it.
                String sha256 = Base64.encodeToString(digester.digest(), Base64.NO_WRAP);

                String subject = cert.getSubjectDN().toString();
                cns += "    sha256/" + sha256 + " : "+subject + "\n";

                if (pinSet.contains(sha256)) {
                    return;
                }
            }

            throw new SSLPeerUnverifiedException("Certificate pinning failure\n  Peer certificate chain:\n"+cns);
        }
        catch (NoSuchAlgorithmException e) {
            throw new SSLException(e);
        }
    }

    /**
     * Converts the peer certificates to X509Certificate and validates them against the platform
     * trust store for the URL's host with auth type "RSA". It returns the chain the platform
     * built; a validation failure becomes SSLException, which execute turns into null.
     */
    private List<X509Certificate> getServerChain( X509TrustManagerExtensions x509mgr, HttpsURLConnection sslConnection) throws SSLException {
        List<X509Certificate> chain = null;

        Certificate[] raw = sslConnection.getServerCertificates();
        X509Certificate[] serverCerts = Arrays.copyOf(raw, raw.length, X509Certificate[].class);
        String host = sslConnection.getURL().getHost();

        try {
            chain = x509mgr.checkServerTrusted(serverCerts, "RSA", host);
        } 
        catch (CertificateException e) {
            throw new SSLException(e);
        }

        return chain;
    }

    public String getUserAgent(){
        // A fixed string; nothing is appended after the trailing " - ".
        return "JB4UA/Android" + " - ";
    }

}
