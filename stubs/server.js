// Stand-in for the alert service's dispatch server, which can't be had: a small socket.io server on
// this machine, at the port the app's "server_url" setting names (3000, or PORT). It keeps in memory
// what the app sends (registrations, alerts and their tracks) and lets an operator post
// notifications and end alerts over HTTP on the same port:
//   POST /notifications {title, content, image}  stores one and sends the list to every logged-in app
//   POST /alerts/<imei>/end                       ends that imei's open alert and sends it "end_alert"
//   GET  /registrations, GET /alerts              what is stored, as JSON
// Any other GET answers 200, as the app's internet probe expects when the proxy properties point here.
const http = require('http');
const { Server } = require('socket.io');

const port = Number(process.env.PORT || 3000);
const FORM_FIELDS = ['fname', 'mname', 'lname', 'contact', 'brgy', 'imei'];
const registrations = [];
const notifications = []; // newest first
const alerts = [];
const sockets = new Map(); // imei -> the socket that last logged in, rejoined or sent an alert for it

function reply(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function openAlert(imei) {
  return alerts.find((alert) => alert.imei === imei && !alert.ended);
}

async function readJson(req) {
  let text = '';
  for await (const chunk of req) text += chunk;
  try {
    return JSON.parse(text || '{}');
  } catch (e) {
    return null;
  }
}

const server = http.createServer(async (req, res) => {
  const ending = req.url.match(/^\/alerts\/([^/]+)\/end$/);
  if (req.method === 'POST' && req.url === '/notifications') {
    const body = await readJson(req);
    if (!body || !body.title || !body.content) return reply(res, 400, { error: 'title and content are required' });
    const notification = {
      id: String(notifications.length + 1),
      title: String(body.title),
      content: String(body.content),
      image: String(body.image || ''),
      date: new Date().toISOString(),
    };
    notifications.unshift(notification);
    const loggedIn = new Set(sockets.values());
    for (const socket of loggedIn) socket.emit('receive_notification', notifications);
    return reply(res, 201, notification);
  }
  if (req.method === 'POST' && ending) {
    const imei = decodeURIComponent(ending[1]);
    const alert = openAlert(imei);
    if (!alert) return reply(res, 404, { error: 'no open alert for ' + imei });
    alert.ended = true;
    if (sockets.has(imei)) sockets.get(imei).emit('end_alert');
    return reply(res, 200, alert);
  }
  if (req.method === 'GET' && req.url === '/registrations') return reply(res, 200, registrations);
  if (req.method === 'GET' && req.url === '/alerts') return reply(res, 200, alerts);
  if (req.method === 'GET') return reply(res, 200, { ok: true });
  return reply(res, 404, { error: 'not found' });
});

const io = new Server(server, { allowEIO3: true });

io.on('connection', (socket) => {
  socket.on('user_reg', (form) => {
    const complete = form && FORM_FIELDS.every((field) => typeof form[field] === 'string' && form[field].trim() !== '');
    if (!complete || registrations.some((registration) => registration.imei === form.imei)) {
      return socket.emit('registration_status', { isSuccess: false });
    }
    const registration = { ...form, id: String(registrations.length + 1) };
    registrations.push(registration);
    socket.emit('registration_status', { isSuccess: true, id: registration.id });
  });

  socket.on('auto_login', (data) => {
    const known = data && registrations.some((registration) => registration.imei === data.imei && registration.id === data.id);
    if (!known) return;
    sockets.set(data.imei, socket);
    socket.emit('receive_notification', notifications);
  });

  socket.on('rejoin', (imei) => {
    if (typeof imei === 'string' && imei !== '') sockets.set(imei, socket);
  });

  socket.on('send_alert', (data) => {
    if (!data || !data.imei) return;
    const previous = openAlert(data.imei);
    if (previous) previous.ended = true;
    sockets.set(data.imei, socket);
    alerts.push({
      imei: data.imei,
      alert_type: data.alert_type,
      pnpi: data.pnpi,
      time: data.time,
      ended: false,
      track: [{ lat: data.lat, lng: data.lng, time: data.time }],
    });
  });

  socket.on('location_update', (data) => {
    const alert = data && openAlert(data.imei);
    if (alert) alert.track.push({ lat: data.lat, lng: data.lng, time: data.time });
  });

  socket.on('disconnect', () => {
    for (const [imei, known] of sockets) if (known === socket) sockets.delete(imei);
  });
});

server.listen(port, () => console.log('stand-in alert server on port ' + port));
