/*
 * Small replacement for the afinal library's FinalHttp, which no registry serves: it posts the
 * form in the background with Apache HttpClient and calls back on the main thread.
 */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * A new thread and client serve each call; only status 200 reaches onSuccess, while any other
 * status goes to onFailure with a null throwable, and an exception goes there with status 0 and
 * its text.
 */
public class FinalHttp {
	private int timeout = 10 * 1000;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void configTimeout(int timeout) {
		this.timeout = timeout;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void post(final String url, final AjaxParams params, final AjaxCallBack callBack) {
		new Thread() {
			public void run() {
				RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build();
				// Plain http only: the default TLS factory clashes with the older org.apache.http.conn.ssl
				// classes Android itself carries.
				BasicHttpClientConnectionManager plain = new BasicHttpClientConnectionManager(RegistryBuilder
						.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
				try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(plain).setDefaultRequestConfig(config).build()) {
					HttpPost post = new HttpPost(url);
					post.setEntity(new UrlEncodedFormEntity(params.getParams(), "UTF-8"));
					HttpResponse response = client.execute(post);
					final int status = response.getStatusLine().getStatusCode();
					final String body = EntityUtils.toString(response.getEntity(), "UTF-8");
					handler.post(new Runnable() {
						public void run() {
							if (status == 200)
								callBack.onSuccess(body);
							else
								callBack.onFailure(null, status, body);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						public void run() {
							callBack.onFailure(e, 0, e.toString());
						}
					});
				}
			}
		}.start();
	}
}
