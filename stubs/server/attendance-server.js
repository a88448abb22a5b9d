// Stand-in for the shop's attendance server (see README, stubs/). It serves the one endpoint the
// app posts to, POST /attendance/me/geo-event, from a state file that is read again on each
// request: {"tokens": [...], "pin": {"lat", "lng", "radiusM"}, "watch": true|false}.
// Usage: node stubs/server/attendance-server.js PORT STATE_FILE   (port 0 picks a free one)
'use strict';
const http = require('http');
const fs = require('fs');

const [port, stateFile] = process.argv.slice(2);
if (port === undefined || !stateFile) {
  console.error('usage: node stubs/server/attendance-server.js PORT STATE_FILE');
  process.exit(2);
}

function reply(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

const server = http.createServer((req, res) => {
  if (req.method !== 'POST' || req.url !== '/attendance/me/geo-event') {
    return reply(res, 404, { error: 'not found' });
  }
  let raw = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    let state;
    try {
      state = JSON.parse(fs.readFileSync(stateFile, 'utf8'));
    } catch (e) {
      return reply(res, 500, { error: 'state file: ' + e.message });
    }
    const auth = /^Bearer (.+)$/.exec(req.headers.authorization || '');
    const token = auth && auth[1];
    if (!token || !(state.tokens || []).includes(token)) return reply(res, 401, { error: 'unauthorized' });

    let ev = null;
    try { ev = JSON.parse(raw); } catch (e) { /* not JSON */ }
    if (!ev || typeof ev !== 'object' || Array.isArray(ev) || typeof ev.type !== 'string') {
      return reply(res, 400, { error: 'expected a JSON object with a type' });
    }
    const where = ev.geoError !== undefined ? `geoError=${ev.geoError}`
      : `lat=${ev.lat} lng=${ev.lng} accuracyM=${ev.accuracyM}`;
    console.log(`event token=${token} type=${ev.type} at=${ev.at} ${where}`);
    const watch = state.watch !== false;
    reply(res, 200, { did: watch ? `recorded ${ev.type}` : `recorded ${ev.type}, shift over`, watch, pin: state.pin });
  });
});

server.listen(Number(port), '127.0.0.1', () => {
  console.log(`attendance server on http://127.0.0.1:${server.address().port}`);
});
