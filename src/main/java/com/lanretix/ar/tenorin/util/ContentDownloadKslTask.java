/*
 * Builds a file at the download path from two parts. It first copies a local header file, found by
 * swapping ".zip" for ".hsf" in that path. It then appends the 200 response body minus its first
 * 128 bytes. It replaces the base class's whole request flow; getOutputStream returns null, so the
 * base copy step does nothing here. Other statuses map to the same Result codes as in the base
 * class.
 */
package com.lanretix.ar.tenorin.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/*
 * ローカルのヘッダファイル(.hsf)の内容に、レスポンスの先頭128バイトを除いたデータを続けて書き込む
 */
public class ContentDownloadKslTask extends AbstractContentDownloadTask {

	/**
	 * Set only in the 200 branch, so it stays null after a non-http 302 and getResultData then
	 * returns null.
	 */
	private String downloadFileName;

	public ContentDownloadKslTask(Callback callback) {
		super(callback);
	}

	@Override
	protected Result doInBackground(Parameter... params) {
		try {
			Parameter parameter = params[0];
			HttpClient httpclient = new DefaultHttpClient();
			String uri = parameter.getContentsUrl();
			URI url;
			url = new URI(uri);
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
					parameter.getPostParam());
			HttpPost httppost = new HttpPost(url);
			// redirects are not followed automatically
			HttpParams httpParams = new BasicHttpParams();
			httpParams.setBooleanParameter(
					"http.protocol.handle-redirects", false);
			httppost.setParams(httpParams);
			httppost.setEntity(entity);
			// connection timeout
			httpclient.getParams().setParameter("http.connection.timeout",
					new Integer(15000));
			HttpResponse response;
			response = httpclient.execute(httppost);

			// caller cancelled
			if (this.isCancelled()) {
				return null;
			}

			int status = response.getStatusLine().getStatusCode();

			if (status == HttpStatus.SC_OK) {
				// 成功

				InputStream is = response.getEntity().getContent();

				long size = response.getEntity().getContentLength();
				this.publishProgress(100, 0);

				// ヘッダファイルの内容を先頭に書き込む
				FileInputStream origin = null;
				FileOutputStream fo = null;
				try {
				// For example, "/data/a.zip" reads "/data/a.hsf"; if the header file is missing,
				// the FileNotFoundException ends in OUT_OF_AREA.
				origin = new FileInputStream(parameter.getDownloadPath().replace(".zip", ".hsf"));
				downloadFileName = parameter.getDownloadPath();
				// Opened without the append flag, so any earlier file at the path is overwritten,
				// starting with the header.
				fo  = new FileOutputStream(new File(downloadFileName));
				byte[] buff = new byte[BUFF_SIZE];
				int size_read = 0;
				long write_size = 0;
	            int readSize = 0;
	            while((readSize = origin.read(buff)) > 0 ){
	                	fo.write(buff, 0, readSize);
	            }

            	// Progress counts the 128 skipped bytes as done, so the percentage tracks response
            	// bytes consumed; header-file bytes are not counted.
            	write_size = 128;
    			if (size > 0) {
    				this.publishProgress(100, (int) (write_size * 100 / size));
    			}

    			// レスポンス先頭の128バイトを読み飛ばす
    			int skipped_size = 0;
    			// skip may consume fewer bytes than asked, or none. When it returns 0, a single
    			// read either proves end of stream or consumes one byte. For example, skips of 100
    			// and then 28 end the loop after two passes.
    			while(skipped_size < 128){
    				long skipped = is.skip(128 - skipped_size);
    				if (skipped <= 0 && is.read() == -1) {
    					throw new IOException("body ends within its 128-byte header");
    				}
    				skipped_size += skipped > 0 ? skipped : 1;
        	        Log.v("Skipped " + skipped_size + " bytes");
    			}

        		Log.v("Header Write end");

	            BufferedInputStream bis = new BufferedInputStream(is,
						BUFF_SIZE);
				// The loop stops on a read of 0 or -1; writes go straight to the unbuffered file
				// stream in chunks of up to 1024 bytes.
				while ((size_read = bis.read(buff)) > 0) {
					//バッファサイズ単位で読み取りファイルに書き込み
					if (this.isCancelled()) {
						bis.close();
						fo.close();
						break;
					}
					fo.write(buff, 0, size_read);
					write_size += size_read;
					if (size > 0) {
						this.publishProgress(100, (int) (write_size * 100 / size));
					}
					Log.v("Downloading " + write_size + "/" + size);
				}
				fo.flush();
				fo.close();
				origin.close();
				bis.close();
				is.close();
				} finally {
					// Runs even when a step above throws, so the streams and the connection are
					// handed off for release before the catch maps the error.
					Util.closeQuietly(fo);
					Util.closeQuietly(origin);
					Util.closeQuietly(is);
					httpclient.getConnectionManager().shutdown();
				}

			} else if (status == HttpStatus.SC_MOVED_TEMPORARILY) {
				// リダイレクトの時の処理
				String contentsUrl = response.getHeaders("LOCATION")[0]
						.getValue();

				// 次のURLがhttpではないデータURLの場合
				if (!contentsUrl.startsWith("http")) {
					InputStream is = response.getEntity().getContent();
					BufferedInputStream bis = new BufferedInputStream(is,
							BUFFER_SIZE);
					long size = response.getEntity().getContentLength();
					this.publishProgress(100, 0);

					OutputStream os = this.getOutputStream(parameter);
					// Always null here because getOutputStream returns null, so a non-http 302
					// body is not written and the method falls through to a result with null data.
					if (os != null) {
						// 受信したデータを書き込む
						byte[] buf = new byte[BUFFER_SIZE];
						int len = 0;
						long write_size = 0;
						while ((len = bis.read(buf)) != -1) {
							if (this.isCancelled()) {
								bis.close();
								os.close();
								break;
							}
							os.write(buf, 0, len);
							write_size += len;
							this.publishProgress(100, (int) (write_size * 100 / size));
						}
						os.flush();
						os.close();
						bis.close();
						is.close();
						httpclient.getConnectionManager().shutdown();
					}
				} else {
					// リダイレクト先URLを返す
					httpclient.getConnectionManager().shutdown();
					return new Result(contentsUrl, Result.SUCCESS);
				}
			} else if (status == 404) {
				httpclient.getConnectionManager().shutdown();
				return new Result(null, HttpStatus.SC_NOT_FOUND);
			} else if (status == 408) {
				// タイムアウト
				httpclient.getConnectionManager().shutdown();
				return new Result(null, HttpStatus.SC_REQUEST_TIMEOUT);
			} else if (status == HttpStatus.SC_SERVICE_UNAVAILABLE) {
				// 503
				httpclient.getConnectionManager().shutdown();
				return new Result(null, Result.SERVICE_UNAVAILABLE);
			}

			else {
				// その他のステータスは失敗扱い
				httpclient.getConnectionManager().shutdown();
				return new Result(null, Result.EFAILED);
			}

		} catch (URISyntaxException e) {
			e.printStackTrace();
			return new Result(null, Result.EFAILED);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return new Result(null, Result.EFAILED);
		} catch (IOException e) {
			e.printStackTrace();
			return new Result(null, Result.OUT_OF_AREA);
		}
		String result;
		if (this.isCancelled()) {
			result = null;
		} else {
			result = this.getResultData();
		}
		return new Result(result, Result.SUCCESS);
	}

	@Override
	protected OutputStream getOutputStream(Parameter parameter)
			throws IOException {
		return null;
	}

	/**
	 * Chunk size for the header copy and the body copy in this class, separate from the base
	 * BUFFER_SIZE.
	 */
	private static final int BUFF_SIZE = 1024;
	@Override
	protected String getResultData() {
		return downloadFileName;
	}
}
