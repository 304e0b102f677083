/*
 * The parser engine. tools/aapt.sh packs this file as the first entry of a gzip'd tar, res/raw/main, which
 * JSParser runs; the stand-in server runs the same file for onlineparser2 and serves it for jsengine.
 * MyLibrary reads AAMVA PDF417 licence/ID text and ICAO MRZ text (TD3 passports, TD1 cards) into the
 * idinfo fields ScanRecord2(Map) reads. Dates are epoch ms of midnight in the engine's time zone.
 */
var MyLibrary = (function () {
    var signatures = [];
    var info = null;

    function date(y, m, d) {
        var t = new Date(y, m - 1, d);
        return t.getMonth() == m - 1 && t.getDate() == d ? t.getTime() : 0;
    }

    // AAMVA dates: US MMDDCCYY, Canadian CCYYMMDD. No month starts with 19 or 20, so the first two digits tell.
    function aamvaDate(s) {
        if (!/^\d{8}$/.test(s)) return 0;
        var n = function (a, b) { return parseInt(s.substring(a, b), 10); };
        return n(0, 2) > 12 ? date(n(0, 4), n(4, 6), n(6, 8)) : date(n(4, 8), n(0, 2), n(2, 4));
    }

    function sex(c) {
        return c == "1" || c == "M" ? "Male" : c == "2" || c == "F" ? "Female" : "Unknown";
    }

    function parseAamva(text) {
        // "@" LF RS CR, "ANSI " (or "AAMVA"), IIN, AAMVA version, jurisdiction version (from 02), entries, designators
        var h = /@\n[\x1c\x1e]\r(?:ANSI |AAMVA)(\d{6})(\d{2})(\d{2})?(\d{2})/.exec(text);
        if (h == null || (parseInt(h[2], 10) < 2) != (h[3] == null)) return null;
        var start = h.index, pos = start + h[0].length, warnings = 0, type = null, body = null;
        for (var i = 0; i < parseInt(h[4], 10); i++, pos += 10) {
            var t = text.substring(pos, pos + 2);
            if (t != "DL" && t != "ID") continue;
            var off = start + parseInt(text.substring(pos + 2, pos + 6), 10);
            // A subfile away from where its designator says is a sign of hand-made data.
            if (text.substring(off, off + 2) != t) {
                warnings++;
                off = text.indexOf(t + "D", pos + 10 * (parseInt(h[4], 10) - i));
                if (off < 0) return null;
            }
            type = t;
            body = text.substring(off + 2).split("\r")[0];
            break;
        }
        if (body == null) return null;
        var e = {};
        body.split("\n").forEach(function (line) {
            line = line.replace(/^[\x1e\s]+/, "");
            if (/^D[A-Z]{2}/.test(line) && e[line.substring(0, 3)] == null) e[line.substring(0, 3)] = line.substring(3).trim();
        });
        var given = e.DAC || e.DCT || "";
        var r = {
            first: (e.DAD && e.DAD != "NONE" ? given + " " + e.DAD : given).replace(/,/g, " ").trim(),
            last: e.DCS || e.DAB || "",
            address1: e.DAG || "", city: e.DAI || "", state: e.DAJ || "",
            zip: (e.DAK || "").replace(/^(\d{5})-?\d{4}$/, "$1"),
            dob: aamvaDate(e.DBB), issued: aamvaDate(e.DBD), expires: aamvaDate(e.DBA),
            licenseid: e.DAQ || "", gender: sex(e.DBC), height: e.DAU || "", eyecolor: e.DAY || "",
            display: (e.DAJ || h[1]) + (type == "DL" ? " Driver License" : " ID Card")
        };
        r.valid = r.licenseid != "" && r.last != "" && r.dob != 0 && r.expires > r.dob && (r.issued == 0 || r.issued >= r.dob);
        r.warnings = warnings;
        return r;
    }

    // ICAO 9303 check digit: weights 7 3 1; 0-9, A-Z as 10-35, "<" as 0.
    function value(c) {
        return c == "<" ? 0 : c <= "9" ? c.charCodeAt(0) - 48 : c.charCodeAt(0) - 55;
    }

    function check(s, c) {
        var sum = 0;
        for (var i = 0; i < s.length; i++) sum += value(s.charAt(i)) * [7, 3, 1][i % 3];
        return sum % 10 == value(c);
    }

    function mrzDate(s, birth) {
        var yy = parseInt(s.substring(0, 2), 10), y = 2000 + yy;
        if (birth ? y > new Date().getFullYear() : yy >= 70) y -= 100;
        return date(y, parseInt(s.substring(2, 4), 10), parseInt(s.substring(4, 6), 10));
    }

    // names "SURNAME<<GIVEN<NAMES<<<", doc and dates at their line offsets, check the composite digit
    function mrzRecord(names, issuer, doc, docCheck, dob, dobCheck, sx, exp, expCheck, ok, display) {
        var n = names.split("<<");
        return {
            first: n.slice(1).join(" ").replace(/</g, " ").trim(), last: n[0].replace(/</g, " ").trim(),
            address1: "", city: "", state: issuer, zip: "",
            dob: mrzDate(dob, true), issued: 0, expires: mrzDate(exp, false),
            licenseid: doc.replace(/</g, ""), gender: sex(sx), height: "", eyecolor: "",
            valid: ok && check(doc, docCheck) && check(dob, dobCheck) && check(exp, expCheck),
            warnings: 0, display: display
        };
    }

    function parseMrz(text) {
        var l = text.replace(/ /g, "").split(/\r?\n|\r/).filter(function (s) { return s != ""; }), r = null;
        if (l.length == 2 && l[0].length == 44 && l[1].length == 44 && l[0].charAt(0) == "P") {
            var b = l[1];
            var ok = check(b.substring(28, 42), b.charAt(42))
                && check(b.substring(0, 10) + b.substring(13, 20) + b.substring(21, 43), b.charAt(43));
            r = mrzRecord(l[0].substring(5), l[0].substring(2, 5), b.substring(0, 9), b.charAt(9),
                b.substring(13, 19), b.charAt(19), b.charAt(20), b.substring(21, 27), b.charAt(27), ok,
                l[0].substring(2, 5) + " Passport");
        } else if (l.length == 3 && l[0].length == 30 && l[1].length == 30 && l[2].length == 30 && /^[ACI]/.test(l[0])) {
            var a = l[0], c = l[1];
            r = mrzRecord(l[2], a.substring(2, 5), a.substring(5, 14), a.charAt(14),
                c.substring(0, 6), c.charAt(6), c.charAt(7), c.substring(8, 14), c.charAt(14),
                check(a.substring(5) + c.substring(0, 7) + c.substring(8, 15) + c.substring(18, 29), c.charAt(29)),
                a.substring(2, 5) + " ID Card");
        }
        return r != null && /^[A-Z0-9<]+$/.test(l.join("")) && r.dob != 0 && r.expires != 0 ? r : null;
    }

    return {
        getVersion: function () {
            return JSON.stringify({ version: "1.0.0", builddate: "2025-06-01", sigcount: signatures.length });
        },
        // userId is accepted as the app sends it; the parse does not depend on it.
        parseBarcode: function (text, userId) {
            info = text == null ? null : parseAamva(String(text)) || parseMrz(String(text));
            if (info == null) return false;
            info.dupmatch = signatures.filter(function (s) { return String(text).indexOf(s) >= 0; }).length;
            info.warnings += info.dupmatch;
            return true;
        },
        getIdInfo: function () {
            return JSON.stringify(info);
        },
        // A signatures entry: 4 header bytes, then one known-fake text fragment per line. Returns how many it added.
        addSignature: function (buffer) {
            var bytes = new Uint8Array(buffer), s = "";
            for (var i = 4; i < bytes.length; i++) s += String.fromCharCode(bytes[i]);
            var added = s.split(/\r?\n/).filter(function (x) { return x != ""; });
            signatures = signatures.concat(added);
            return added.length;
        }
    };
})();
