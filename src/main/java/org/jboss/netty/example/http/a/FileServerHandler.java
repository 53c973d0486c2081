/*
 * Serves files under documentRoot over HTTP and hands scripts under cgi-bin to CgiRunner.
 * messageReceived resolves the URI with resolvePath, applies fallback pages, directory redirects
 * and index files, and answers If-Modified-Since and single ranges. It then sends small whole
 * files as one file region and large files or ranges through a ChunkedFileTransfer. Body chunks of
 * a CGI request reach the runner's RequestBodyQueue through the channel attachment. activeTransfer
 * and cgiHandler hold the work in progress, which channelInterestChanged resumes and channelClosed
 * shuts down once. Static helpers build error, redirect and raw HTML replies.
 */
package org.jboss.netty.example.http.a;

import static org.jboss.netty.handler.codec.http.HttpHeaders.setContentLength;
import static org.jboss.netty.handler.codec.http.HttpHeaders.Names.CONTENT_TYPE;
import static org.jboss.netty.handler.codec.http.HttpMethod.GET;
import static org.jboss.netty.handler.codec.http.HttpMethod.HEAD;
import static org.jboss.netty.handler.codec.http.HttpMethod.POST;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.BAD_REQUEST;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.FORBIDDEN;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.INTERNAL_SERVER_ERROR;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.METHOD_NOT_ALLOWED;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.NOT_FOUND;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.NOT_MODIFIED;
import static org.jboss.netty.handler.codec.http.HttpVersion.HTTP_1_1;

import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.TextUtil;
import com.selranex.socketjw.PipelineInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.DefaultFileRegion;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.util.CharsetUtil;

public final class FileServerHandler extends
		SimpleChannelUpstreamHandler {

	/**
	 * Pattern for the Date, Expires and Last-Modified headers, and for parsing If-Modified-Since.
	 */
	private static final String HTTP_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
	private static final String HTTP_DATE_GMT_TIMEZONE = "GMT";
	/**
	 * Expires lies this many seconds after Date, matching max-age in Cache-Control.
	 */
	private static final int HTTP_CACHE_SECONDS = 60;

	/**
	 * Array of String[2] {name, value} pairs, shared by all handlers and replaced as a whole by
	 * loadDefaultHeaders; null means none.
	 */
	private static Object[] defaultHeaders = null;

	public String documentRoot = "";

	/**
	 * When true, HTML, JS and CSS replies and CGI replies carry Strict-Transport-Security.
	 */
	private boolean useHsts = false;

	private Object writableLock = new Object();
	/**
	 * Last writability seen by channelInterestChanged, kept to detect a change.
	 */
	private volatile boolean writable = true;

	/**
	 * Set once by channelClosed so that its cleanup runs a single time.
	 */
	public volatile boolean closed = false;

	/**
	 * Chunked send in progress; a new large or ranged response closes the previous one first.
	 */
	public ChunkedFileTransfer activeTransfer = null;

	/**
	 * Full paths of the fallback pages, fixed when the handler is built.
	 */
	private String indexNotFoundPage = "";
	private String fileNotFoundPage = "";

	private static int nextIdCounter = 0;
	/**
	 * Returns 0, 1, 2, ... across all handlers; the int wraps after its maximum.
	 */
	public static synchronized int nextId() {
		return nextIdCounter++;
	}

	/**
	 * Matches a single range only, such as "bytes=100-" or "bytes=100-199"; suffix forms like
	 * "bytes=-500" and lists of ranges do not match.
	 */
	private static final Pattern rangePattern = Pattern.compile("bytes=(\\d+)\\-(\\d+)?");

	/**
	 * Makes exceptionCaught answer at most once per handler.
	 */
	private volatile boolean errorHandled = false;

	public static void addHstsHeader(
		FileServerHandler me,
		HttpResponse res
	) {
		// Static with the handler passed in, so CgiRunner can apply its owner's setting.
		if (me.useHsts) {
			res.headers().set("Strict-Transport-Security", "max-age=31536000; includeSubDomains; preload");
		}
	}

	public FileServerHandler(
		String documentRoot,
		boolean useHsts
	) {
		this.documentRoot = documentRoot;

		this.useHsts = useHsts;

		// Resolved with no request; a page that resolves outside the root leaves the field empty,
		// and the page then counts as missing.
		this.indexNotFoundPage = resolvePath("/indexnotfound.html", this.documentRoot, null);
		// Collapses doubled separators left by joining root and page, e.g. a root ending in '/'
		// gives /srv/www//x, which becomes /srv/www/x.
		this.indexNotFoundPage = this.indexNotFoundPage.replace("\\\\", "\\");
		this.indexNotFoundPage = this.indexNotFoundPage.replace("//", "/");
		this.fileNotFoundPage = resolvePath("/filenotfound.html", this.documentRoot, null);
		this.fileNotFoundPage = this.fileNotFoundPage.replace("\\\\", "\\");
		this.fileNotFoundPage = this.fileNotFoundPage.replace("//", "/");
	}

	/**
	 * Leaves documentRoot and both fallback page paths empty.
	 */
	public FileServerHandler() {
	}

	/**
	 * Handles three message kinds: a request, answered here or handed to CgiRunner or
	 * ChunkedFileTransfer; a body chunk, passed to the CGI upload queue; and anything else, which
	 * gets 403.
	 */
	@Override
	public final void messageReceived(final ChannelHandlerContext ctx, MessageEvent e) throws IOException, ParseException {

		Object obj = e.getMessage();

		if (obj instanceof HttpRequest) {

			final HttpRequest req = (HttpRequest)obj;

			String[] a_splitRequest;
			String decodedPath;

			String decodedPathWithQuery = req.getUri();
			// Keeps the original query or fragment, with its leading '?' or '#', so it can be
			// re-attached whenever the path is rewritten.
			a_splitRequest = splitQuery(decodedPathWithQuery);

			// "/~-" and "/~~" prefixes are stripped up to the next slash
			if (decodedPathWithQuery.startsWith("/~")
				&& decodedPathWithQuery.length() > 2
				&& (decodedPathWithQuery.charAt(2) == '-'
					|| decodedPathWithQuery.charAt(2) == '~'
				)
			) {
				// Example: "/~-joe/a.html?x" becomes "/a.html?x"; "/~~joe" with no later slash
				// becomes "/" plus the original query.
				int userSlashIndex = decodedPathWithQuery.indexOf("/", 3);
				if (userSlashIndex >= 0) {
					decodedPathWithQuery = decodedPathWithQuery.substring(userSlashIndex);
					req.setUri(decodedPathWithQuery);
				} else {
					decodedPathWithQuery = "/";
					req.setUri(decodedPathWithQuery + a_splitRequest[1]);
				}
			}

			// The query is split off again because the URI may have been rewritten above.
			decodedPath = splitQuery(decodedPathWithQuery)[0];

			String pathWithoutQueryString = resolvePath(decodedPath, this.documentRoot, req);
			pathWithoutQueryString = pathWithoutQueryString.replace("\\\\", "\\");
			pathWithoutQueryString = pathWithoutQueryString.replace("//", "/");

			// resolvePath returns an empty string for trailing dot segments and for paths outside
			// the root, so both end as 403.
			if(pathWithoutQueryString.length() <= 0) {
				sendError(ctx, FORBIDDEN, "");
				return;
			}

			if (decodedPath.startsWith("/undefined")) {

				sendError(ctx, FORBIDDEN, "");
				return;

			} else {

				File file = new File(pathWithoutQueryString);

				// Hidden files are treated as missing.
				if (file.isHidden() || !file.exists()) {

					String uri = req.getUri();

					// URIs under /socket.io/ or /socket,io/ with no file behind them are closed
					// without a reply, and so are those under /w0jw/.
					if (uri.startsWith("/socket")
						&& (uri.startsWith("/socket.io/")
							|| uri.startsWith("/socket,io/"))
					) {

						ctx.getChannel().close();
						return;

					} else if (uri.startsWith("/w0jw/")) {

						ctx.getChannel().close();
						return;

					} else {

						// Other misses get the filenotfound.html page served like a normal file
						// with status 200, or a plain 404 if that page is absent too.
						file = new File(fileNotFoundPage);

						if (!file.exists()) {
							sendError(ctx, NOT_FOUND, "1 " + uri);
							return;
						} else {
							pathWithoutQueryString = fileNotFoundPage;
							req.setUri("/filenotfound.html" + a_splitRequest[1]);
							a_splitRequest[0] = "/filenotfound.html";
						}
					}
				}

				// True for any method other than GET and HEAD.
				boolean forbidGet =
					req.getMethod() != GET
					&& req.getMethod() != HEAD;

				// a script is also reached by an encoded or roundabout path: where it resolves decides too
				boolean isCgi =
					(decodedPath.startsWith("/cgi-bin/")
						|| file.getCanonicalPath().startsWith(new File(this.documentRoot, "cgi-bin").getCanonicalPath() + File.separator))
					&& !NSIOServer.disableCgi;

				// Example: POST to a static file gives 405, POST to a directory gives 404, any
				// request for a directory under cgi-bin gives 404, HEAD to a script gives 405, and
				// GET or POST to a script starts CgiRunner on a new thread, which then owns the
				// reply.
				if (forbidGet || isCgi) {

					if (!file.isFile()) {

						sendError(ctx, NOT_FOUND, "2 " + req.getUri());
						return;

					} else if (!isCgi) {

						sendError(ctx, METHOD_NOT_ALLOWED, "");

						return;
					}

					if (req.getMethod() != GET && req.getMethod() != POST) {

						sendError(ctx, METHOD_NOT_ALLOWED, "");

					} else {

						// The runner registers itself and its upload queue in its constructor,
						// before the new thread starts.
						try {

							(new Thread(new CgiRunner(ctx, e, req, this, file, pathWithoutQueryString), "Handle CGI thread")).start();

						} catch (Throwable newThreadException) {

							System.out.println("Thread error: " + newThreadException.getMessage());

						}
					}

					return;
				}

				// Still not a file here means a directory, since missing paths were replaced by
				// the fallback page above.
				if (!file.isFile()) {  // a directory

					// Example: "/a/docs?x" redirects to "./docs/?x", relative to /a/, so the
					// browser asks for /a/docs/; the reply is 301 and the connection closes after
					// it.
					if (!a_splitRequest[0].endsWith("/")) {

						// Redirect to add /

						HttpResponse res = new DefaultHttpResponse(HTTP_1_1, HttpResponseStatus.MOVED_PERMANENTLY);
						res.headers().set(CONTENT_TYPE, "text/html");

						String redirectTo = "";
						int slashIndex = a_splitRequest[0].lastIndexOf("/");
						if (slashIndex >= 0) {

							redirectTo = "." + a_splitRequest[0].substring(slashIndex) + "/" + a_splitRequest[1];

						} else {

							redirectTo = "./" + a_splitRequest[1];

						}

						redirectTo = encodeUnsafeUrlChars(redirectTo);

						res.headers().set(org.jboss.netty.handler.codec.http.HttpHeaders.Names.LOCATION,
							redirectTo);

						HttpHeaders.setKeepAlive(res, false);

						String html = "<html><head><meta http-equiv=\"refresh\" content=\"0; URL="
							+ redirectTo
							+ "\">"
							+ "<title>301 Moved Temporarily</title></head><body><h1>Moved Temporarily</h1></body></html>";

						// The location was percent-encoded to ASCII and the rest of the page is
						// ASCII, so the character count equals the UTF-8 byte count.
						HttpHeaders.setContentLength(res, html.length());

						res.setContent(ChannelBuffers.copiedBuffer(html, CharsetUtil.UTF_8));

						Channel channel = e.getChannel();

						if (channel.isOpen()) {
							channel.write(res).addListener(ChannelFutureListener.CLOSE);

						} else {

							if (channel.isConnected()) {
								channel.close();
							}
						}

						return;

					} else {

						String indexFile = "";

						// Index files are tried in this order; the path ends with a separator here
						// because the request path ended with '/'.
						if (new File(pathWithoutQueryString + "default.htm").exists()) {

							indexFile = "default.htm";
							pathWithoutQueryString += indexFile;
							req.setUri(a_splitRequest[0] + indexFile + a_splitRequest[1]);

						} else if (new File(pathWithoutQueryString + "index.html").exists()) {

							indexFile = "index.html";
							pathWithoutQueryString += indexFile;
							req.setUri(a_splitRequest[0] + indexFile + a_splitRequest[1]);

						} else if (new File(pathWithoutQueryString + "index.htm").exists()) {

							indexFile = "index.htm";
							pathWithoutQueryString += indexFile;
							req.setUri(a_splitRequest[0] + indexFile + a_splitRequest[1]);

						} else {

							// With no index file, indexnotfound.html is served like a normal file,
							// or a plain 404 is sent if that page is absent.
							if (!(new File(indexNotFoundPage)).exists()) {
								sendError(ctx, NOT_FOUND, "3 " + req.getUri());
								return;
							} else {
								a_splitRequest[0] = "/indexnotfound.html";
								pathWithoutQueryString = indexNotFoundPage;
								req.setUri("/indexnotfound.html" + a_splitRequest[1]);
							}
						}

						// From here on, file is a regular file: the one requested, an index file
						// or a fallback page.
						file = new File(pathWithoutQueryString);
					}
				}

				final String ifModifiedSince = req.headers().get(org.jboss.netty.handler.codec.http.HttpHeaders.Names.IF_MODIFIED_SINCE);
				// An empty header is ignored like a missing one.
				if (ifModifiedSince != null && !ifModifiedSince.equals("")) {

					SimpleDateFormat dateFormatter = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
					Date ifModifiedSinceDate = dateFormatter.parse(ifModifiedSince, new ParsePosition(0));

					// Only compare up to the second because the datetime format we send to the client does not have milliseconds;
					// a date in another format (null) is ignored, as if the header were absent
					long ifModifiedSinceDateSeconds = ifModifiedSinceDate != null ? ifModifiedSinceDate.getTime() / 1000 : Long.MIN_VALUE;
					long fileLastModifiedSeconds = file.lastModified() / 1000;

					// Example: a header of 12:00:00 and a file modified at 12:00:00.900 compare as
					// equal seconds, so 304 is sent.
					if (ifModifiedSinceDateSeconds >= fileLastModifiedSeconds) {

						sendNotModified(req, ctx);
						return;
					}
				}

				RandomAccessFile raf = null;
				long fileLength = 0;

				try {

					// From here raf passes to the file region or the chunked transfer; every other
					// path below closes it.
					raf = new RandomAccessFile(file, "r");

				} catch (FileNotFoundException fnfe) {

					sendError(ctx, NOT_FOUND, "4 " + req.getUri());
					return;
				}

				if ((fileLength = raf.length()) < 0) {

					sendError(ctx, NOT_FOUND, "5 " + req.getUri());

					try {
						raf.close();
					} catch (Exception ignore) { }

					return;
				}

				ByteRange requestedRange = null;
				String range = req.headers().get(org.jboss.netty.handler.codec.http.HttpHeaders.Names.RANGE);
				// Example on a 1000-byte file: "bytes=100-" gives 100..999, "bytes=100-199" gives
				// 100..199, and "bytes=200-100" or "bytes=100-1000" fall back to the whole file.
				if (range != null && range.length() > 0) {

					Matcher m = rangePattern.matcher(range);

					if (!m.matches()) {

						requestedRange = null;

					} else try {

						requestedRange = new ByteRange();
						requestedRange.start = Long.parseLong(m.group(1));
						if (m.group(2) != null && m.group(2).length() > 0) {
							requestedRange.end = Long.parseLong(m.group(2));
						} else {
							requestedRange.end = fileLength - 1;
						}

						if (requestedRange.end < requestedRange.start
							|| requestedRange.end >= fileLength) {

							requestedRange = null;
						}

					} catch (NumberFormatException tooLong) {

						// a position beyond any file: the range is ignored like one that does not fit
						requestedRange = null;
					}
				}

				final ByteRange byteRange = requestedRange;

				final Channel channel = e.getChannel();

				if (channel.isOpen()) {

					if (req.getMethod() == GET) {

						// Size limit for the one-shot path: 512 KiB, or 4 MiB for HTML, JS and
						// CSS; e.g. a 1 MiB .png goes chunked and a 1 MiB .js does not.
						long fileLengthMax = 512 * 1024;  // 512kb
						if (
							pathWithoutQueryString.endsWith(".html")
							|| pathWithoutQueryString.endsWith(".htm")
							|| pathWithoutQueryString.endsWith(".js")
							|| pathWithoutQueryString.endsWith(".css")
						) {

							fileLengthMax = 1024 * 1024 * 4;  // 4mb
						}

						// A valid Range request always takes the chunked path whatever its size,
						// since only that path sends 206.
						if (fileLength <= fileLengthMax
							&& byteRange == null) {

							// small whole file: sent at once as a file region
							ChannelFuture writeBody = channel.write(
									buildFileResponse(true, byteRange, fileLength, file, this)
							);

							// The header and region writes are queued in order; the region covers
							// the whole file from offset 0.
							DefaultFileRegion region = new DefaultFileRegion(raf.getChannel(), 0, fileLength, true);

							writeBody = channel.write(region);

							// The region's resources are freed once its write has finished.
							writeBody.addListener(new FileRegionReleaser(region));

							// Keep-alive connections stay open for the next request.
							if (HttpHeaders.isKeepAlive(req)) {
								return;
							}

							if (!channel.isOpen()) {

								if (channel.isConnected()) {
									try {
										channel.close();
									} catch (Exception ignore) { }
								}

								return;
							}

							// Otherwise the connection closes once the body write completes.
							if (writeBody != null) {

								writeBody.addListener(ChannelFutureListener.CLOSE);

							} else {

								try {
									ChannelBuffer buffer = ChannelBuffers.EMPTY_BUFFER;
									ChannelFuture channelFuture = channel.write(buffer);
									channelFuture.addListener(ChannelFutureListener.CLOSE);
								} catch (Exception ignore) {

									if (channel.isConnected()) {
										try {
											channel.close();
										} catch (Exception ignore2) { }
									}
								}
							}

						} else {

							// large file or range request: sent in chunks
							if (activeTransfer != null) {
								// Only one chunked send runs at a time: the previous one is closed
								// before the new header is written.
								activeTransfer.close();
							}

							// Header with toEnd false: 206 with Content-Range for a range,
							// otherwise 200 with Accept-Ranges.
							ChannelFuture writeHeader = channel.write(
									buildFileResponse(false, byteRange, fileLength, file, this)
							);

							// The transfer starts only after writeHeader succeeds, and it takes
							// over raf.
							activeTransfer = new ChunkedFileTransfer(req, writeHeader, byteRange, fileLength, this, raf, ctx);
						}

					} else {

						// HEAD: headers only, the file is not read
						try {
							// HEAD answers with 200 and the full length even when a valid range
							// was asked for.
							raf.close();
						} catch (Exception ignore) { }

						ChannelFuture writeHeader = channel.write(
								buildFileResponse(true, byteRange, fileLength, file, this)
						);

						// Without keep-alive the connection closes once the header is written.
						if (!HttpHeaders.isKeepAlive(req)) {

							if (channel.isOpen()) {

								if (writeHeader != null) {

									writeHeader.addListener(ChannelFutureListener.CLOSE);

								} else {

									try {
										channel.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
									} catch (Exception ignore) {

										try {
											if (channel.isConnected()) {
												channel.close();
											}
										} catch (Exception ignore2) { }
									}
								}

							} else if (channel.isConnected()) {

								try {
									channel.close();
								} catch (Exception ignore) { }
							}
						}
					}

				} else {

					// The channel closed meanwhile: nothing is sent and the file is released.
					try {
						raf.close();
					} catch (Exception ignore) { }

					if (channel.isConnected()) {
						channel.close();
					}

					return;
				}
			}

		} else if (obj instanceof HttpChunk) {

			// Chunks of a request body: the channel attachment decides where they go.
			Channel channel = ctx.getChannel();

			Object attachedObject = channel.getAttachment();

			// No attachment yet: one is made only when this handler has a CGI runner; otherwise
			// the chunk is dropped.
			if (attachedObject == null) {

				synchronized (channel) {

					if (attachedObject == null) {

						if (channel.isOpen()) {

							RequestBodyQueue upload_handler = null;

							if (cgiHandler == null) {

								return;

							} else {

								// Reuses the runner's queue if it has one, so the feeder and this
								// handler share a single queue.
								if (cgiHandler.upload == null) {

									upload_handler = new RequestBodyQueue(ctx.getChannel());

									cgiHandler.upload = upload_handler;

								} else {

									upload_handler = cgiHandler.upload;

								}
							}

							attachedObject = upload_handler;

							channel.setAttachment(attachedObject);

						} else {

							if (channel.isConnected()) {
								try {
									channel.close();
								} catch (Exception ignore) { }
							}
						}
					}
				}
			}

			if (attachedObject != null) {

				// The usual case, since CgiRunner attached its queue in its constructor.
				if (attachedObject instanceof RequestBodyQueue) {

					((RequestBodyQueue)attachedObject).handle(obj);

					return;
				}

				// An attached request is replaced by a queue; the attachment is read again under
				// the channel monitor in case another thread swapped it first.
				if (attachedObject instanceof HttpRequest) {

					synchronized (channel) {
						attachedObject = channel.getAttachment();

						if (attachedObject instanceof HttpRequest) {

							RequestBodyQueue upload_handler = new RequestBodyQueue(ctx.getChannel());
							if (cgiHandler != null && cgiHandler.upload != null) {
								upload_handler = cgiHandler.upload;
							} else if (cgiHandler != null) {
								cgiHandler.upload = upload_handler;
							}
							upload_handler.handle(obj);
							channel.setAttachment(upload_handler);

						} else {

							if (attachedObject instanceof RequestBodyQueue) {
								((RequestBodyQueue)attachedObject).handle(obj);
							}
						}
					}
				}
			}

		} else {

			// Neither request nor chunk: refused with 403, and the connection closes.
			sendError(ctx, FORBIDDEN, "");
			return;
		}
	}

	/**
	 * Builds the response head for a file; toEnd true means the whole file, 200 with the full
	 * length, even when a range is passed, while false gives a range reply when byteRange is set.
	 */
	private static HttpResponse buildFileResponse(boolean toEnd, ByteRange byteRange, long fileLength, File file, FileServerHandler me) {
		HttpResponse res = null;
		SimpleDateFormat dateFormatter = null;
		Calendar c;

		// The ETag is the hex hash of path, modification time and length, so it changes when
		// either of the last two does; it carries no quotes.
		String entityTagLine = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode());

		if (byteRange == null || toEnd) {

			res = new DefaultHttpResponse(HTTP_1_1, HttpResponseStatus.OK);
			setContentLength(res, fileLength);
		}
		else {
			// Example: range 100..199 of a 1000-byte file gives Content-Length 100 and
			// Content-Range bytes 100-199/1000.
			res = new DefaultHttpResponse(HTTP_1_1, HttpResponseStatus.PARTIAL_CONTENT);
			setContentLength(res, byteRange.end - byteRange.start + 1);
			res.headers().set("Content-Range", "bytes " + byteRange.start + "-" + byteRange.end + "/" + fileLength);
		}

		// Accept-Ranges is announced only on the chunked path, the one that can serve ranges.
		if (!toEnd) {
			HttpHeaders.setHeader(res, org.jboss.netty.handler.codec.http.HttpHeaders.Names.ACCEPT_RANGES, "bytes");
		}

		HttpHeaders.setHeader(res, org.jboss.netty.handler.codec.http.HttpHeaders.Names.ETAG, entityTagLine);

		// The extension is matched in lower case; unknown extensions stay
		// application/octet-stream.
		String toContentType = "application/octet-stream";

		boolean toAddDefaultHeaders = false;

		String filePathLowerCase = file.getPath().toLowerCase();

		if (filePathLowerCase.endsWith(".html") || filePathLowerCase.endsWith(".htm")) {

			toContentType = "text/html; charset=UTF-8";
			toAddDefaultHeaders = true;

		} else if (filePathLowerCase.endsWith(".js")) {

			toContentType = "text/javascript";
			toAddDefaultHeaders = true;

		} else if (filePathLowerCase.endsWith(".css")) {

			toContentType = "text/css";
			toAddDefaultHeaders = true;

		} else if (filePathLowerCase.endsWith(".pdf")) {

			toContentType = "application/pdf";

		} else if (filePathLowerCase.endsWith(".jar")) {

			toContentType = "application/java-archive";

		} else if (filePathLowerCase.endsWith(".png")) {

			toContentType = "image/png";

		} else if (filePathLowerCase.endsWith(".jpg") || filePathLowerCase.endsWith(".jpeg")) {

			toContentType = "image/jpeg";

		} else if (filePathLowerCase.endsWith(".ico")) {

			toContentType = "image/x-icon";

		} else if (filePathLowerCase.endsWith(".swf")) {

			toContentType = "application/x-shockwave-flash";

		} else if (filePathLowerCase.endsWith(".jnlp")) {

			toContentType = "application/x-java-jnlp-file";

		} else if (filePathLowerCase.endsWith(".doc")) {

			toContentType = "application/msword";

		} else if (filePathLowerCase.endsWith(".zip")) {

			toContentType = "application/zip";

		} else if (filePathLowerCase.endsWith(".aiff")) {

			toContentType = "audio/aiff";

		} else if (filePathLowerCase.endsWith(".midi")) {

			toContentType = "audio/midi";

		} else if (filePathLowerCase.endsWith(".mp3")) {

			toContentType = "audio/mpeg3";

		} else if (filePathLowerCase.endsWith(".wav")) {

			toContentType = "audio/x-wav";

		} else if (filePathLowerCase.endsWith(".gif")) {

			toContentType = "image/gif";

		} else if (filePathLowerCase.endsWith(".tiff")) {

			toContentType = "image/tiff";

		} else if (filePathLowerCase.endsWith(".txt") || filePathLowerCase.endsWith(".asc")) {

			toContentType = "text/plain; charset=UTF-8";

		} else if (filePathLowerCase.endsWith(".xml")) {

			toContentType = "text/xml";

		} else if (filePathLowerCase.endsWith(".avi")) {

			toContentType = "video/avi";

		} else if (filePathLowerCase.endsWith(".mov")) {

			toContentType = "video/quicktime";

		} else if (filePathLowerCase.endsWith(".mpeg")) {

			toContentType = "video/mpeg";

		} else if (filePathLowerCase.endsWith(".mp4")) {

			toContentType = "video/mp4";

		} else if (filePathLowerCase.endsWith(".m3u")) {

			toContentType = "audio/mpeg-url";

		} else if (filePathLowerCase.endsWith(".ogv")) {

			toContentType = "video/ogg";

		} else if (filePathLowerCase.endsWith(".ogg")) {

			toContentType = "application/x-ogg";

		} else if (filePathLowerCase.endsWith(".flv")) {

			toContentType = "video/x-flv";
		}

		res.headers().set(
				CONTENT_TYPE,
				toContentType
		);

		// HSTS and the default headers go only on HTML, JS and CSS replies.
		if (toAddDefaultHeaders) {
			addHstsHeader(me, res);
		}

		// A new formatter on each call, since SimpleDateFormat is not thread-safe; GMT is set so
		// the text follows the HTTP date form.
		dateFormatter = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone(HTTP_DATE_GMT_TIMEZONE));
		c = new GregorianCalendar();
		res.headers().set("Date", dateFormatter.format(c.getTime()));

		// Expires is Date plus 60 seconds.
		c.add(Calendar.SECOND, HTTP_CACHE_SECONDS);
		res.headers().set("Expires", dateFormatter.format(c.getTime()));

		res.headers().set("Cache-Control","no-cache, must-revalidate, private, max-age=" + HTTP_CACHE_SECONDS);
		res.headers().set("Pragma","no-cache");

		res.headers().set("Last-Modified", dateFormatter.format(new Date(file.lastModified())));

		// Default headers are added last and never replace a header already set.
		if (toAddDefaultHeaders) {

			addDefaultHeaders(res);

		}

		return res;
	}

	/**
	 * Copies each {name, value} pair into the response unless a header with that name is already
	 * there.
	 */
	private static void addDefaultHeaders(HttpResponse response) {
		if (defaultHeaders != null && defaultHeaders.length > 0) {
			for(int i = 0, len = defaultHeaders.length; i < len; i++) {
				String[] header = (String[])defaultHeaders[i];
				if (response.headers().get(header[0]) == null) {
					response.headers().set(header[0], header[1]);
				}
			}

		}
	}

	/**
	 * Acts only when the channel's writability differs from the last value seen, and flips the
	 * stored flag under writableLock.
	 */
	@Override
	public final void channelInterestChanged(final ChannelHandlerContext ctx, ChannelStateEvent e) {

		boolean wasWritable = this.writable;
		boolean iswritable;

		if (ctx.getChannel().isWritable() != wasWritable) {

			synchronized (writableLock) {
				this.writable = !wasWritable;
				iswritable = this.writable;
			}

			// Only the change to writable matters: a paused chunked transfer is rescheduled and a
			// waiting CGI output loop is woken.
			if (iswritable) {

				// resume a paused transfer once the channel is writable again
				if (activeTransfer != null) try {
					PacedTransfer transfer = activeTransfer;
					if (transfer.executor != null) {
						// pending is tested again under the transfer's lock, so only one caller
						// clears it and reschedules.
						if (transfer.pending) {

							boolean taskRescheduling = false;

							synchronized (transfer.lock) {
								if (transfer.pending) {

									transfer.pending = false;
									taskRescheduling = true;
								}
							}

							if (taskRescheduling && transfer.executor != null) {
								transfer.prepare();
								transfer.executor.schedule(transfer.task, 0L, 1L);
							}
						}
					} else {
						// With no executor, the transfer is started with start(0, -1), as its
						// constructor does once the header is written.
						transfer.start(0, -1);
					}
				} catch (Exception ignore) { }

				// CgiRunner.start only notifies; the runner checks writability itself.
				if (cgiHandler != null) try {
					cgiHandler.start();
				} catch (Exception ignore) { }
			}
		}
	}

	@Override
	public final void channelUnbound(final ChannelHandlerContext ctx, ChannelStateEvent e) {}

	/**
	 * Disconnect and close share one cleanup, and the closed flag keeps it from running twice.
	 */
	@Override
	public final void channelDisconnected(final ChannelHandlerContext ctx, ChannelStateEvent e) {

		this.channelClosed(ctx, e);

	}

	@Override
	public final void channelClosed(final ChannelHandlerContext ctx, ChannelStateEvent e) {

		// The flag is read first, then read and set again under the channel's monitor, so of two
		// racing calls only one goes on.
		boolean alreadyClosed = this.closed;

		if (!alreadyClosed) {
			synchronized (ctx.getChannel()) {
				alreadyClosed = this.closed;
				this.closed = true;
			}
		}

		if (alreadyClosed) {
			return;
		}

		// The field is cleared before close, so the transfer's own close finds it already null.
		if (activeTransfer != null) {
			ChunkedFileTransfer cft = activeTransfer;
			activeTransfer = null;

			try {
				cft.close();
			} catch (Exception ignore) { }
		}

		// stop ends the script and, through the cleared process field, its feeder.
		if (cgiHandler != null) {
			CgiRunner cgih = cgiHandler;
			cgiHandler = null;

			try {
				cgih.stop();
			} catch (Exception ignore) { }
		}

		this.clearHandlerState(ctx);
	}

	/**
	 * Used for defaults that a CGI script may already have set.
	 */
	public static void setHeaderIfAbsent(HttpResponse res, String k, String val) {
		if (res.headers().get(k) == null) {
			res.headers().set(k, val);
		}
	}

	@Override
	public final void writeComplete(final ChannelHandlerContext ctx, WriteCompletionEvent e) {}

	/**
	 * Answers only the first exception on this handler; later ones are ignored.
	 */
	@Override
	public final void exceptionCaught(final ChannelHandlerContext ctx, ExceptionEvent e) {

		boolean alreadyError = errorHandled;

		if (!alreadyError) {
			synchronized (ctx.getChannel()) {
				alreadyError = errorHandled;
				errorHandled = true;
			}
		}

		if (alreadyError) return;

		Channel cnl = e.getChannel();
		Throwable cause = e.getCause();

		// I/O errors get no reply, and the connection is left as it is.
		if (cause instanceof IOException) {
			return;
		}

		// A frame over the decoder's limit gets 400.
		if (cause instanceof TooLongFrameException) {
			sendError(ctx, BAD_REQUEST, "");
			return;
		}

		if (cnl.isOpen()) {
			// The details "5" keep sendError from logging this 500.
			sendError(ctx, INTERNAL_SERVER_ERROR, "5");
		}
	}

	/**
	 * Splits at the first '?', or at the first '#' when there is no '?'; the second part keeps its
	 * marker. Example: "/a?x=1#f" gives "/a" and "?x=1#f", "/a#f" gives "/a" and "#f", "/a" gives
	 * "/a" and "".
	 */
	private static String[] splitQuery(String path) {
		String queryString = "";

		int queryStringIndex = path.indexOf("?");
		if (queryStringIndex >= 0) {
			queryString = path.substring(queryStringIndex);
			path = path.substring(0, queryStringIndex);
		} else {
			queryStringIndex = path.indexOf("#");
			if (queryStringIndex >= 0) {
				queryString = path.substring(queryStringIndex);
				path = path.substring(0, queryStringIndex);
			}
		}

		return new String[]{path, queryString};
	}

	// Percent-encodes the controls, markup characters and raw (non-ASCII) request-line bytes of a
	// URL taken from a request, so that it can go into a reply's header and HTML
	private static String encodeUnsafeUrlChars(String url) {
		// Example: '<' becomes %3C, 'é' becomes %E9 as one ISO-8859-1 byte, '€' becomes %E2%82%AC
		// from UTF-8, and a space is kept.
		StringBuilder encoded = new StringBuilder();
		for (int n = 0; n < url.length(); n++) {
			char ch = url.charAt(n);
			if (ch < ' ' || ch >= 127 || "\"<>\\^`{|}".indexOf(ch) >= 0) {
				for (byte b : String.valueOf(ch).getBytes(ch <= 255 ? CharsetUtil.ISO_8859_1 : CharsetUtil.UTF_8)) {
					encoded.append(String.format("%%%02X", b & 0xFF));
				}
			} else {
				encoded.append(ch);
			}
		}
		return encoded.toString();
	}

	/**
	 * Percent-decodes a path as UTF-8 and drops everything from '?' or '#' on; it returns an empty
	 * string only if neither charset is available.
	 */
	public static String decodeUriPath(String path) {

		String emptyString = "";

		String decodedPath;
		try {
			// '+' is kept as a literal plus instead of being decoded to a space
			decodedPath = URLDecoder.decode(path.replace('+', '>'), "UTF-8");
			decodedPath = decodedPath.replace('>', '+');
		} catch (UnsupportedEncodingException e1) {
			try {
				decodedPath = URLDecoder.decode(path, "ISO-8859-1");
			} catch (UnsupportedEncodingException e2) {
				return emptyString;
			}
		}

		String[] a_splitRequest = splitQuery(decodedPath);
		decodedPath = a_splitRequest[0];

		return decodedPath;
	}

	/**
	 * Separator-wrapped '.' and '..', e.g. "/./" and "/../" on Unix.
	 */
	private static final String currentDirMarker = File.separatorChar + "." + File.separatorChar;
	private static final String parentDirMarker = File.separatorChar + ".." + File.separatorChar;

	/**
	 * Maps a URI path to a file path under documentRoot: decode, drop the query, switch to the
	 * platform separator, refuse trailing dot segments, rewrite "/./" and "/../" to a separator,
	 * join to the root, then check the canonical form. It returns the joined path, not the
	 * canonical one, or an empty string on refusal.
	 */
	private static String resolvePath(String path, String documentRoot, HttpRequest req) {

		String emptyString = "";

		String decodedPath;
		try {
			decodedPath = URLDecoder.decode(path.replace('+', '>'), "UTF-8");
			decodedPath = decodedPath.replace('>', '+');
		} catch (UnsupportedEncodingException e1) {
			try {
				decodedPath = URLDecoder.decode(path, "ISO-8859-1");
			} catch (UnsupportedEncodingException e2) {
				return emptyString;
			}
		}

		String[] a_splitRequest = splitQuery(decodedPath);
		decodedPath = a_splitRequest[0];

		// Example on Windows: "/a/b.html" becomes "\a\b.html".
		decodedPath = decodedPath.replace('/', File.separatorChar);

		// Refuse paths ending in a dot segment
		if (decodedPath.endsWith(File.separatorChar + "..") || decodedPath.endsWith(File.separatorChar + ".")) {
			return emptyString;
		}

		if (decodedPath.contains(currentDirMarker)) {
			decodedPath = TextUtil.replaceAll(decodedPath, currentDirMarker, "" + File.separatorChar);
		}

		if (decodedPath.contains(parentDirMarker)) {
			decodedPath = TextUtil.replaceAll(decodedPath, parentDirMarker, "" + File.separatorChar);
		}

		String base = documentRoot;
		String fullPath;

		// Example: root /srv/www with "/a.html" gives /srv/www/a.html; a path without a leading
		// separator gets one put in between.
		if (!decodedPath.startsWith(File.separator)) {
			fullPath = base + "" + File.separator + decodedPath;
		} else {
			fullPath = base + decodedPath;
		}

		String canonicalPath = fullPath;
		try {
			// If the canonical form cannot be built, the raw joined path is checked instead.
			canonicalPath = (new File(fullPath)).getCanonicalPath();
		} catch (Exception ignore) { }

		// Refuse anything that resolves outside the document root
		if (!isWithinBase(canonicalPath, base)) {
			// Also blanks the request URI, so later code that reads it sees an empty string.
			if (req != null) req.setUri("");
			canonicalPath = emptyString;
		} else {
			canonicalPath = fullPath;
		}

		return canonicalPath;
	}

	/**
	 * Same steps as resolvePath, but against NSIOServer.getBaseDir() with no request to update,
	 * and an empty path is refused outright.
	 */
	public static String resolveServerPath(
		String path,
		String domain
	) {

		String emptyString = "";

		String decodedPath;
		try {
			decodedPath = URLDecoder.decode(path.replace('+', '>'), "UTF-8");
			decodedPath = decodedPath.replace('>', '+');
		} catch (UnsupportedEncodingException e1) {
			try {
				decodedPath = URLDecoder.decode(path, "ISO-8859-1");
			} catch (UnsupportedEncodingException e2) {
				return emptyString;
			}
		}

		String[] a_splitRequest = splitQuery(decodedPath);
		decodedPath = a_splitRequest[0];

		decodedPath = decodedPath.replace('/', File.separatorChar);

		// Refuse paths ending in a dot segment
		if (decodedPath.endsWith(File.separatorChar + "..") || decodedPath.endsWith(File.separatorChar + ".")) {
			return emptyString;
		}

		if (decodedPath.contains(currentDirMarker)) {
			decodedPath = TextUtil.replaceAll(decodedPath, currentDirMarker, "" + File.separatorChar);
		}

		if (decodedPath.contains(parentDirMarker)) {
			decodedPath = TextUtil.replaceAll(decodedPath, parentDirMarker, "" + File.separatorChar);
		}

		if (decodedPath.length() <= 0) {
			return emptyString;
		}

		String base = NSIOServer.getBaseDir();
		String fullPath;

		if (!decodedPath.startsWith("/") && !decodedPath.startsWith("\\")) {
			fullPath = base + File.separator + decodedPath;
		} else {
			fullPath = base + decodedPath;
		}

		String canonicalPath = fullPath;
		try {
			canonicalPath = (new File(fullPath)).getCanonicalPath();
		} catch (Exception ignore) { }

		// Refuse anything that resolves outside the server's base directory
		if (!isWithinBase(canonicalPath, NSIOServer.getBaseDir())) {
			return emptyString;
		} else {
			return fullPath;
		}
	}

	/**
	 * True when canonicalPath is the canonical base or lies under it. Example: base /srv/www
	 * accepts /srv/www and /srv/www/a but not /srv/wwwx/a, because the prefix ends with a
	 * separator.
	 */
	private static boolean isWithinBase(String canonicalPath, String base) {
		// A null or empty base puts no limit on the path.
		if (base == null || base.length() == 0) {
			return true;
		}
		String root = base;
		try {
			root = (new File(base)).getCanonicalPath();
		} catch (IOException ignore) { }
		if (canonicalPath.equals(root)) {
			return true;
		}
		String prefix = root.endsWith(File.separator) ? root : root + File.separator;
		return canonicalPath.startsWith(prefix);
	}

	/**
	 * Writes a plain-text error and always closes the connection after it; no Content-Length is
	 * set, so the close ends the body.
	 */
	private static void sendError(ChannelHandlerContext ctx, HttpResponseStatus status, String debugDetails) {

		// Not-found details for a URI starting with /w0 get a silent close instead of a reply.
		if (debugDetails.indexOf("1 /w0") >= 0) {

			if (ctx.getChannel().isOpen()) {
				ctx.getChannel().close();
			}

			return;
		}

		// Only 500s are logged, except the "5" sent by exceptionCaught.
		if (INTERNAL_SERVER_ERROR == status && !debugDetails.equals("5")) {
			System.out.println(status + " " + debugDetails);
		}

		// Details holding '<' or '>' are replaced as a whole before going into the body.
		if (debugDetails.indexOf("<") >= 0 || debugDetails.indexOf(">") >= 0) {
			debugDetails = "WRONG PATH";
		}

		String msg = "Failure: " + status + "\r\n" + debugDetails;

		HttpResponse res = new DefaultHttpResponse(HTTP_1_1, status);
		res.headers().set(CONTENT_TYPE, "text/plain; charset=UTF-8");

		res.setContent(ChannelBuffers.copiedBuffer(msg, CharsetUtil.UTF_8));

		try {

			if (ctx.getChannel().isOpen()) {
				ctx.getChannel().write(res).addListener(ChannelFutureListener.CLOSE);
			} else {

				if (ctx.getChannel().isConnected()) {
					try {
						ctx.getChannel().close();
					} catch (Exception ignore) { }
				}
			}

		} catch (Exception ignore) {

			try {
				if (ctx.getChannel().isConnected()) {
					ctx.getChannel().close();
				}
			} catch (Exception ignore2) { }

		}

	}

	/**
	 * Sends a bare 304 with only a Date header; it closes afterwards unless the request was
	 * keep-alive.
	 */
	private static void sendNotModified(HttpRequest req, ChannelHandlerContext ctx) {

		HttpResponse res = new DefaultHttpResponse(HTTP_1_1, NOT_MODIFIED);

		SimpleDateFormat dateFormatter = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone(HTTP_DATE_GMT_TIMEZONE));
		Calendar c = new GregorianCalendar();
		res.headers().set("Date", dateFormatter.format(c.getTime()));

		if (!HttpHeaders.isKeepAlive(req)) {
			try {
				if (ctx.getChannel().isOpen()) {
					ctx.getChannel().write(res).addListener(ChannelFutureListener.CLOSE);

				} else {

					if (ctx.getChannel().isConnected()) {
						try {
							ctx.getChannel().close();
						} catch (Exception ignore) { }
					}
				}

			} catch (Exception ignore) {

				try {
					if (ctx.getChannel().isConnected()) {
						ctx.getChannel().close();
					}
				} catch (Exception ignore2) { }
			}
		} else {
			try {
				if (ctx.getChannel().isOpen()) {
					ctx.getChannel().write(res);

				} else {

					if (ctx.getChannel().isConnected()) {
						try {
							ctx.getChannel().close();
						} catch (Exception ignore) { }
					}
				}
			} catch (Exception ignore) {

				try {
					if (ctx.getChannel().isConnected()) {
						ctx.getChannel().close();
					}
				} catch (Exception ignore2) { }
			}
		}
	}

	/**
	 * Parses name=value lines into the shared default-header array; CR and spaces are trimmed at
	 * both ends of each line, then around '='. Example: " X-Frame-Options = DENY\r" yields
	 * {"X-Frame-Options", "DENY"}.
	 */
	public static void loadDefaultHeaders(String headersAsText) {

		synchronized ("v4.47") {
			// built aside and swapped in at the end: replies read the field meanwhile
			Object[] defaultHeaders = null;

			String[] lines = TextUtil.split(headersAsText, '\n');

			int counter = 0;
			// First pass: counts candidate lines, those longer than 2 characters with an '=', to
			// size the array.
			for (int i = 0; i < lines.length; i++) {
				while (lines[i].startsWith("\r")) {
					lines[i] = lines[i].substring(1);
				}
				while (lines[i].endsWith("\r")) {
					lines[i] = lines[i].substring(0, lines[i].length() - 1);
				}

				while (lines[i].startsWith(" ")) {
					lines[i] = lines[i].substring(1);
				}
				while (lines[i].endsWith(" ")) {
					lines[i] = lines[i].substring(0, lines[i].length() - 1);
				}

				if (lines[i].length() > 2 && lines[i].indexOf("=") >= 0) {
					counter++;
				}
			}

			// With no candidates the shared headers are cleared.
			if (counter > 0) {

				defaultHeaders = new Object[counter];

			} else {

				FileServerHandler.defaultHeaders = null;
				return;
			}

			counter = 0;
			for(int i = 0; i < lines.length; i++) {

				if (lines[i].length() > 2) {

					int indexOfEquals = lines[i].indexOf("=");

					if (indexOfEquals >= 0) {

						String[] header = new String[2];
						header[0] = lines[i].substring(0, indexOfEquals);
						while (header[0].endsWith(" ")) {
							header[0] = header[0].substring(0, header[0].length() - 1);
						}
						header[1] = lines[i].substring(indexOfEquals + 1);
						while (header[1].startsWith(" ")) {
							header[1] = header[1].substring(1);
						}

						// A line such as "=abc" is counted but has an empty name and is skipped,
						// so fewer entries than counted may be filled; the array is trimmed below.
						if (header[0].length() > 0) {

							defaultHeaders[counter] = header;
							counter++;

						}
					}
				}
			}

			if (counter > 0) {

				if (defaultHeaders.length != counter) {

					Object[] newDefaultContentType = new Object[counter];
					for (int i = 0; i < counter; i++) {
						newDefaultContentType[i] = defaultHeaders[i];
					}

					defaultHeaders = newDefaultContentType;
				}

			} else {

				defaultHeaders = null;

			}
			// One reference assignment puts the finished set in place.
			FileServerHandler.defaultHeaders = defaultHeaders;
		}
	}

	/**
	 * Closes after any queued writes by sending an empty buffer with a close-on-complete listener;
	 * a channel that is no longer open is just closed if still connected.
	 */
	public static void closeChannel(Channel cnl) {

		if (cnl.isOpen()) {

			try {
				cnl.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
			} catch (Exception ignore) {

				try {
					if (cnl.isConnected()) {
						cnl.close();
					}
				} catch (Exception ignore2) { }

			}

		} else {

			if (cnl.isConnected()) {
				try {
					cnl.close();
				} catch (Exception ignore) { }
			}

		}
	}

	public CgiRunner cgiHandler = null;

	/**
	 * Drops the CGI runner and the channel attachment, so chunks that arrive after close are
	 * dropped.
	 */
	public final void clearHandlerState(ChannelHandlerContext ctx) {

		cgiHandler = null;
		if (ctx != null) try {
			ctx.getChannel().setAttachment(null);
		} catch (Exception ignore) { };
	}

	/**
	 * Sends a 301 with Location and a refresh page as raw bytes rather than as an HttpResponse
	 * message, then closes.
	 */
	public static void sendRedirect(final ChannelHandlerContext ctx, String redirectTo) {

		HttpResponse res = new DefaultHttpResponse(HTTP_1_1, HttpResponseStatus.MOVED_PERMANENTLY);
		res.headers().set(CONTENT_TYPE, "text/html");

		redirectTo = encodeUnsafeUrlChars(redirectTo);

		res.headers().set(org.jboss.netty.handler.codec.http.HttpHeaders.Names.LOCATION, redirectTo);

		HttpHeaders.setKeepAlive(res, false);

		String html = "<html><head><meta http-equiv=\"refresh\" content=\"0; URL="
			+ redirectTo + "\""
			+ "><title>301 Moved Temporarily</title></head><body><h1>Moved Temporarily</h1></body></html>";

		// Location was encoded to ASCII and the rest of the page is ASCII, so the character count
		// is the byte count.
		HttpHeaders.setContentLength(res, html.length());

		res.setContent(ChannelBuffers.copiedBuffer(html, CharsetUtil.UTF_8));

		// headers without the status line, followed by the body, written as raw bytes
		String fullHeaders = res.toString().replace("\r\n", "\n").replace("\n", "\r\n");

		// Everything up to the first CRLF is cut off, and the checks below make the block end with
		// CRLF CRLF.
		int crlfIndex = fullHeaders.indexOf("\r\n");
		if (crlfIndex >= 0) {
			fullHeaders = fullHeaders.substring(crlfIndex + 2);
		}

		if (!fullHeaders.endsWith("\r\n")) {
			fullHeaders += "\r\n";
		}
		if (!fullHeaders.endsWith("\r\n\r\n")) {
			fullHeaders += "\r\n";
		}

		byte[] fullHeadersBytes = null;
		try {
			fullHeadersBytes = fullHeaders.getBytes("UTF-8");
		} catch (Exception ignore) { }

		try {
		    // The body comes from the copied buffer's backing array; a failure here leaves only
		    // the header bytes to send.
		    byte[] bufferBytes = res.getContent().array();
		    int readableBytes = res.getContent().readableBytes();
		    if (readableBytes > 0) {

			    byte[] byteMerge = new byte[fullHeadersBytes.length + readableBytes];

			    System.arraycopy(fullHeadersBytes, 0, byteMerge, 0, fullHeadersBytes.length);
			    System.arraycopy(bufferBytes, 0, byteMerge, fullHeadersBytes.length, readableBytes);

			    fullHeadersBytes = byteMerge;
		    }

		} catch (Exception ignore) { }

		ChannelBuffer channelBuffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, fullHeadersBytes);

		Channel channel = ctx.getChannel();
		if (channel.isOpen()) {
			channel.write(channelBuffer).addListener(ChannelFutureListener.CLOSE);

		} else {

			if (channel.isConnected()) {
				channel.close();
			}
		}
	}

	/**
	 * Sends a 500 page naming the target host and port, built as raw bytes like sendRedirect; when
	 * a lock is given the write happens under it, so it does not interleave with other writes
	 * holding that lock.
	 */
	public static void sendServerUnavailable(Object lock, Channel channel, String targetHost, int targetPort) {

		HttpResponse res = new DefaultHttpResponse(HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
		res.headers().set(CONTENT_TYPE, "text/html");

		HttpHeaders.setKeepAlive(res, false);

		String html = "<html><head><title>SERVER NOT AVAILABLE</title></head><body><h1>TARGET SERVER NOT AVAILABLE<br />&nbsp;&nbsp;&nbsp;" + targetHost + ":" + targetPort + "</h1></body></html>";

		HttpHeaders.setContentLength(res, html.length());

		res.setContent(ChannelBuffers.copiedBuffer(html, CharsetUtil.UTF_8));

		String fullHeaders = res.toString().replace("\r\n", "\n").replace("\n", "\r\n");

		int crlfIndex = fullHeaders.indexOf("\r\n");
		if (crlfIndex >= 0) {
			fullHeaders = fullHeaders.substring(crlfIndex + 2);
		}

		if (!fullHeaders.endsWith("\r\n")) {
			fullHeaders += "\r\n";
		}
		if (!fullHeaders.endsWith("\r\n\r\n")) {
			fullHeaders += "\r\n";
		}

		byte[] fullHeadersBytes = null;
		try {
			fullHeadersBytes = fullHeaders.getBytes("UTF-8");
		} catch (Exception ignore) { }

		try {
		    byte[] bufferBytes = res.getContent().array();
		    int readableBytes = res.getContent().readableBytes();
		    if (readableBytes > 0) {

			    byte[] byteMerge = new byte[fullHeadersBytes.length + readableBytes];

			    System.arraycopy(fullHeadersBytes, 0, byteMerge, 0, fullHeadersBytes.length);
			    System.arraycopy(bufferBytes, 0, byteMerge, fullHeadersBytes.length, readableBytes);

			    fullHeadersBytes = byteMerge;
		    }

		} catch (Exception ignore) { }

		ChannelBuffer channelBuffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, fullHeadersBytes);

		if (channel.isOpen()) {

			if (lock == null) {

				channel.write(channelBuffer).addListener(ChannelFutureListener.CLOSE);

			} else {

				synchronized(lock) {
					channel.write(channelBuffer).addListener(ChannelFutureListener.CLOSE);
				}
			}

		} else {

			if (channel.isConnected()) {
				channel.close();
			}
		}
	}

	/**
	 * Sends the given HTML as a 200 that closes the connection, built the same raw way as
	 * sendRedirect.
	 */
	public static void sendHtmlResponse(Channel channel, String html) {
		HttpResponse res = new DefaultHttpResponse(HTTP_1_1, HttpResponseStatus.OK);
		res.headers().set(CONTENT_TYPE, "text/html");

		HttpHeaders.setKeepAlive(res, false);

		// HSTS is added only on a TLS connection, meaning an SslHandler in the pipeline or the
		// pipeline, as PipelineInfo, marked secure, and only when neither global switch turns it
		// off.
		if (
			!NSIOServer.hstsDisabled && !NSIOServer.autoPortsEnabled
			&& (
				channel.getPipeline().get(SslHandler.class) != null
				|| ((PipelineInfo)channel.getPipeline()).secure
			)
		) {

			res.headers().set("Strict-Transport-Security", "max-age=31536000; includeSubDomains; preload");

		}

		// The length is counted in UTF-8 bytes, so non-ASCII text gets the right value.
		HttpHeaders.setContentLength(res, html.getBytes(CharsetUtil.UTF_8).length);

		res.setContent(ChannelBuffers.copiedBuffer(html, CharsetUtil.UTF_8));

		String fullHeaders = res.toString().replace("\r\n", "\n").replace("\n", "\r\n");

		int crlfIndex = fullHeaders.indexOf("\r\n");
		if (crlfIndex >= 0) {
			fullHeaders = fullHeaders.substring(crlfIndex + 2);
		}

		if (!fullHeaders.endsWith("\r\n")) {
			fullHeaders += "\r\n";
		}
		if (!fullHeaders.endsWith("\r\n\r\n")) {
			fullHeaders += "\r\n";
		}

		byte[] fullHeadersBytes = null;
		try {
			fullHeadersBytes = fullHeaders.getBytes("UTF-8");
		} catch (Exception ignore) { }

		try {
		    byte[] bufferBytes = res.getContent().array();
		    int readableBytes = res.getContent().readableBytes();
		    if (readableBytes > 0) {

			    byte[] byteMerge = new byte[fullHeadersBytes.length + readableBytes];

			    System.arraycopy(fullHeadersBytes, 0, byteMerge, 0, fullHeadersBytes.length);
			    System.arraycopy(bufferBytes, 0, byteMerge, fullHeadersBytes.length, readableBytes);

			    fullHeadersBytes = byteMerge;
		    }

		} catch (Exception ignore) { }

		ChannelBuffer channelBuffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, fullHeadersBytes);

		if (channel.isOpen()) {
			channel.write(channelBuffer).addListener(ChannelFutureListener.CLOSE);

		} else {

			if (channel.isConnected()) {
				channel.close();
			}
		}
	}

	// Sets the content type unless one is present; returns true for text types
	static boolean setContentTypeIfAbsent(HttpResponse res, String contentType) {
		// The return value depends only on the argument, even when an existing type is kept.
		boolean isText = false;
		if (contentType.startsWith("text/")) {
			isText = true;
		}
		if (res.headers().get("Content-Type") == null) {
			res.headers().set("Content-Type", contentType);
		}
		return isText;
	}
}
