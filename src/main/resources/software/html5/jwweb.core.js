var myver = "v4.47";
// The page's side of the gateway: one WebSocket to /socket.io/websocket, the session opened with
// "-*connect*-:" and a Base64 command line, the server's scripts run against W, tiles drawn on the canvas
// in the order they come (PNG, inside the script or as binary frames after it), input sent as commands.
// With W.disablewebsocket (or W.xhrreverse when the WebSocket does not open) the same over XHR polling.
var W = {
	cache: {}, curs: {}, pend: [], chain: Promise.resolve(), sock: null, ended: false, nla: "", xid: null, out: [], posting: false,
	server: "", port: "3389", user: "", pass: "", domain: "", // settings.js sets them

	start: function () {
		W.cv = document.getElementById("screen");
		W.g = W.cv.getContext("2d");
		var fill = function (id, v) { var e = document.getElementById(id); if (!e.value) e.value = v || ""; return e; };
		fill("server", W.server ? W.server + (W.port && W.port != "3389" ? ":" + W.port : "") : "");
		fill("user", W.user);
		fill("pass", W.pass);
		document.getElementById("connect").onclick = function () { W.connect(); };
		document.getElementById("disconnect").onclick = function () {
			W.send(";*disconnect*:");
			W.resetWinname();
		};
		W.input();
		var cmd = sessionStorage.getItem("jwcmd");
		if (cmd) // a reload: the same -H hash takes the running session back
			W.open(cmd);
	},

	connect: function () {
		var value = function (id) { return document.getElementById(id).value.trim().replace(/ /g, "%sep:"); };
		var w = Math.max(640, window.innerWidth - 20) & ~1, h = Math.max(480, window.innerHeight - 60) & ~1;
		var hash = "H" + Math.random().toString(36).substring(2) + Date.now().toString(36);
		var cmd = "-M " + myver + " -H " + hash + " -W 0:20000 -g " + w + "x" + h + " -o 16";
		if (value("user")) cmd += " -u " + value("user");
		if (value("pass")) cmd += " -p " + value("pass");
		if (W.domain) cmd += " -d " + W.domain;
		cmd += " " + value("server");
		W.open(cmd);
	},

	open: function (cmd) {
		var m = / -g (\d+)x(\d+)/.exec(cmd);
		W.size(+m[1], +m[2]);
		sessionStorage.setItem("jwcmd", cmd);
		W.status("Connecting...");
		W.ended = false;
		W.nla = "";
		if (W.disablewebsocket)
			return W.xhr(cmd);
		var s = W.sock = new WebSocket((location.protocol == "https:" ? "wss://" : "ws://") + location.host + "/socket.io/websocket");
		s.binaryType = "arraybuffer";
		s.onopen = function () {
			s.opened = true;
			W.send("-*connect*-:" + btoa(unescape(encodeURIComponent(cmd))));
		};
		s.onmessage = function (e) {
			if (s != W.sock) return; // a socket of an earlier connect
			if (typeof e.data == "string") {
				W.run(e.data);
				W.send("(1");
			} else { // the image of the next tile the script left without data
				var t = W.pend.shift();
				if (t) t.done(createImageBitmap(new Blob([e.data], { type: "image/png" })));
			}
		};
		s.onclose = function () {
			if (s != W.sock) return;
			W.sock = null;
			if (!s.opened && W.xhrreverse && !W.ended) // a reverse proxy without WebSockets
				return W.xhr(cmd);
			if (!W.ended) W.status("Disconnected");
		};
	},

	run: function (script) {
		try {
			new Function("W", "alert", script)(W, W.status);
		} catch (x) {
			console.log(x, script.substring(0, 200));
		}
	},

	// XHR polling: a GET without id gives the session's id, GETs with it long-poll for "~m~len~m~script"
	// frames, POSTs carry data=<commands in the same frames>
	xhr: function (cmd) {
		var x = new XMLHttpRequest();
		x.open("GET", "/socket.io/xhr-polling");
		x.onload = function () {
			if (x.status != 200) return W.lost();
			W.xid = "/socket.io/xhr-polling/" + x.responseText;
			W.send("-*connect*-:" + btoa(unescape(encodeURIComponent(cmd))));
			W.poll();
		};
		x.onerror = W.lost;
		x.send();
	},

	poll: function () {
		if (!W.xid) return;
		var x = new XMLHttpRequest();
		x.open("GET", W.xid);
		x.onload = function () {
			if (x.status != 200) return W.lost();
			var t = x.responseText, p = 0;
			while (t.startsWith("~m~", p)) {
				var q = t.indexOf("~m~", p + 3), n = +t.substring(p + 3, q);
				W.run(t.substr(q + 3, n));
				p = q + 3 + n;
			}
			if (!W.ended) W.poll();
			else W.xid = null;
		};
		x.onerror = W.lost;
		x.send();
	},

	lost: function () {
		W.xid = null;
		if (!W.ended) W.status("Disconnected");
	},

	// one POST at a time keeps the order; what comes meanwhile goes with the next
	post: function () {
		var d = W.out.map(function (m) { return "~m~" + m.length + "~m~" + m; }).join("");
		W.out = [];
		W.posting = true;
		var x = new XMLHttpRequest();
		x.open("POST", W.xid);
		x.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
		x.onloadend = function () {
			W.posting = false;
			if (W.out.length && W.xid) W.post();
		};
		x.send("data=" + encodeURIComponent(d));
	},

	send: function (m) {
		if (W.sock && W.sock.readyState == 1) W.sock.send(m);
		else if (W.xid) {
			W.out.push(m);
			if (!W.posting) W.post();
		}
	},

	status: function (t) {
		document.getElementById("status").textContent = t;
	},

	size: function (w, h) {
		if (W.cv.width != w || W.cv.height != h) {
			W.cv.width = w;
			W.cv.height = h;
		}
	},

	// draws in arrival order; img gives an ImageBitmap or a promise of one, key stores it for W.Jset
	draw: function (img, x, y, key) {
		W.chain = W.chain.then(img).then(function (b) {
			W.g.drawImage(b, x, y);
			if (key) W.cache[key] = b;
		}).catch(function (e) { console.log(e); });
	},

	png: function (b64) {
		var s = atob(b64), a = new Uint8Array(s.length);
		for (var i = 0; i < s.length; i++) a[i] = s.charCodeAt(i);
		return createImageBitmap(new Blob([a], { type: "image/png" }));
	},

	tile: function (x, y, data, key) {
		if (document.getElementById("status").textContent == "Connecting...") W.status("Connected");
		if (data) {
			var b = W.png(data);
			W.draw(function () { return b; }, x, y, key);
		} else {
			var t = {};
			var b = new Promise(function (r) { t.done = r; });
			W.pend.push(t);
			W.draw(function () { return b; }, x, y, key);
		}
	},

	// the server's scripts call these
	uM: function (n) {},
	Cset: function (x, y, w, h, data, prefix) { W.tile(x, y, data, null); },
	Eset: function (x, y, w, h, prefix, key, data) { W.tile(x, y, data, key); },
	Jset: function (x, y, w, h, key) { W.draw(function () { return W.cache[key]; }, x, y, null); },
	clearCache: function () { W.cache = {}; },
	resizeScreen: function (sw, sh, aw, ah, z, w, h) { W.size(w, h); },
	dynDim: function (on) { W.dyn = on; }, // the session resizes through its display channel
	Kset: function (i, data, x, y) {
		W.curs[i] = data.indexOf("X=") == 0 ? "url(data:image/x-icon;base64," + data.substring(2) + "), auto"
			: "url(data:image/png;base64," + data + ") " + x + " " + y + ", auto";
	},
	Xset: function (i) { W.cv.style.cursor = i == -1 ? "none" : W.curs[i] || "default"; },
	disconn: function () { W.ended = true; sessionStorage.removeItem("jwcmd"); W.status(W.nla || "Disconnected"); if (W.sock) W.sock.close(); },
	conAlert: function () { W.status("Connection error"); },
	PrepareClose: function () { W.ended = true; sessionStorage.removeItem("jwcmd"); W.status(W.nla || "The session was closed"); },
	failedNLA: function (host, msg) { W.ended = true; W.status(W.nla = host + ": " + msg); }, // stays after the close that follows
	internAlert: function (msg) { W.status(msg); },
	alertDiv: function (msg) { document.getElementById("status").innerHTML = msg; }, // HTML: a new file's download link
	resetWinname: function () { sessionStorage.removeItem("jwcmd"); },
	R_E_L: function () { location.reload(); },
	ownClose: function () { if (W.sock) W.sock.close(); W.xid = null; },

	// mouse and keys as the gateway's commands
	input: function () {
		var cv = W.cv, down = ["#.#", "-.+", "$.$"], up = ["=.=", "+.-", "&.&"];
		cv.onmousemove = function (e) { W.send("*m" + e.offsetX + "x" + e.offsetY); };
		cv.onmousedown = function (e) {
			cv.focus();
			W.send("*m" + e.offsetX + "x" + e.offsetY);
			if (down[e.button]) W.send(down[e.button]);
			e.preventDefault();
		};
		cv.onmouseup = function (e) { if (up[e.button]) W.send(up[e.button]); e.preventDefault(); };
		cv.oncontextmenu = function (e) { e.preventDefault(); };
		cv.onwheel = function (e) { W.send("x+wheel:" + (e.deltaY > 0 ? 1 : -1)); e.preventDefault(); };
		var name = function (e) {
			var k = e.key;
			if (k == "Control") return e.code == "ControlRight" ? "CtrlRight" : "Ctrl";
			if (k == "Shift") return e.code == "ShiftRight" ? "ShiftRight" : "Shift";
			if (k == "Alt") return "Alt";
			if (k == "AltGraph") return "AltGr";
			if (k == " ") return "Space";
			if (k.length == 1) return k.toUpperCase();
			return k;
		};
		cv.onkeydown = function (e) {
			if (e.ctrlKey && !e.altKey && (e.keyCode == 67 || e.keyCode == 88)) // copy, cut: the server presses C or X and answers with the clipboard
				W.clipGet(e.keyCode);
			else if (e.key.length == 1 && !e.ctrlKey && !e.altKey && !e.metaKey)
				W.send("_._" + e.key.codePointAt(0)); // a character: the server presses and releases its key
			else
				W.send("!.!" + name(e));
			e.preventDefault();
		};
		cv.onkeyup = function (e) {
			if (!(e.key.length == 1 && !e.ctrlKey && !e.altKey && !e.metaKey) && !(e.ctrlKey && (e.keyCode == 67 || e.keyCode == 88)))
				W.send(":.:" + name(e));
			e.preventDefault();
		};
		var t = null;
		window.onresize = function () {
			clearTimeout(t);
			t = setTimeout(function () {
				if (W.sock || W.xid) W.send("resize" + (W.dyn ? "Dynamic" : "") + (Math.max(640, window.innerWidth - 20) & ~1) + "x" + (Math.max(480, window.innerHeight - 60) & ~1) + ":0");
			}, 500);
		};
	}
};
// every other function the server's scripts call does nothing here
W = new Proxy(W, { get: function (t, k) { return k in t ? t[k] : function () {}; } });

// Clipboard, files and sound (the tools under the canvas). Text goes as Base64 of UTF-8, images as PNG data URLs.
W.soundAt = 0;
W.audio = null;
W.utf8 = function (s) { return btoa(unescape(encodeURIComponent(s))); };
W.hash = function () { var m = / -H (\S+)/.exec(sessionStorage.getItem("jwcmd") || ""); return m ? W.utf8(m[1]) : ""; };
// the session's clipboard reaches the page
W.Gset = function (b64) { document.getElementById("clip").value = decodeURIComponent(escape(atob(b64))); };
W.GsetImage = function (url) { document.getElementById("clipimg").src = url; };
// the page's text becomes the session's clipboard; an image pasted into the text field too
W.clipSend = function () { W.send(".clip.1" + W.utf8(document.getElementById("clip").value)); };
W.clipPaste = function (e) {
	var f = e.clipboardData.files[0];
	if (f && f.type == "image/png") {
		var r = new FileReader();
		r.onload = function () { W.send(".image." + r.result); W.GsetImage(r.result); };
		r.readAsDataURL(f);
		e.preventDefault();
	}
};
// Ctrl+C (67) or Ctrl+X (88) in the session: the answer is the session's clipboard
W.clipGet = function (key) {
	fetch("/socket.io/CLIP" + W.hash() + key).then(function (r) { return r.text(); }).then(function (t) {
		if (t.indexOf("CLIP_PILCT") == 0) W.Gset(t.substring(10));
		else if (t.indexOf("CLIP_PILCI") == 0) W.GsetImage(t.substring(10));
	});
};
// a file into the user's folder (the session's drive)
W.upload = function () {
	var f = document.getElementById("upfile").files[0];
	if (f) fetch("/socket.io/upload?h=" + encodeURIComponent(W.hash()) + "&f=" + encodeURIComponent(f.name), { method: "POST", body: f })
		.then(function (r) { W.status(r.ok ? "Uploaded " + f.name : "Upload refused"); W.files(); });
};
// the user's folder: a download link (JWN) and a delete button for each file
W.files = function () {
	fetch("/socket.io/list?h=" + encodeURIComponent(W.hash())).then(function (r) { return r.ok ? r.text() : ""; }).then(function (t) {
		var d = document.getElementById("files");
		d.textContent = "";
		t.split("\n").forEach(function (p) {
			if (!p) return;
			var a = document.createElement("a"), x = document.createElement("button");
			a.href = "/socket.io/JWN" + p.split("/").map(encodeURIComponent).join("/");
			a.textContent = p.substring(p.lastIndexOf("/") + 1);
			x.textContent = "x";
			x.onclick = function () { W.send("deleteFile" + W.utf8(p)); setTimeout(W.files, 500); };
			d.append(" ", a, x);
		});
	});
};
// the session's sound: 16-bit little-endian stereo PCM at 44.1 kHz, each chunk played after the one before
W.soundPlay = function (b64, n) {
	var s = atob(b64), k = s.length >> 2;
	if (!k) return;
	var a = W.audio || (W.audio = new AudioContext()), buf = a.createBuffer(2, k, 44100);
	var l = buf.getChannelData(0), r = buf.getChannelData(1);
	for (var i = 0; i < k; i++) {
		l[i] = ((s.charCodeAt(4 * i) | s.charCodeAt(4 * i + 1) << 8) << 16 >> 16) / 32768;
		r[i] = ((s.charCodeAt(4 * i + 2) | s.charCodeAt(4 * i + 3) << 8) << 16 >> 16) / 32768;
	}
	var src = a.createBufferSource();
	src.buffer = buf;
	src.connect(a.destination);
	W.soundAt = Math.max(W.soundAt, a.currentTime);
	src.start(W.soundAt);
	W.soundAt += buf.duration;
};
