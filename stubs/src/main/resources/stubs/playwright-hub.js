// Stands in for what the remote Playwright hub adds to the Playwright protocol (started by
// stubs.PlaywrightHubStandIn): loaded with `node --require` into Playwright's own run-server, it adds
// to each Browser the server announces the session details the hub adds, bsParams: a session id, the
// browser's name and the platform the browser runs on.
const path = require('path');
const os = require('os');
const crypto = require('crypto');
const { DispatcherConnection } = require(path.join(path.dirname(process.argv[1]), 'lib', 'server', 'dispatchers', 'dispatcher.js'));

const sendCreate = DispatcherConnection.prototype.sendCreate;
DispatcherConnection.prototype.sendCreate = function (parent, type, guid, initializer) {
  if (type !== 'Browser')
    return sendCreate.apply(this, arguments);
  const send = this.onmessage;
  this.onmessage = message => {
    message.params.bsParams = {
      sessionId: crypto.randomUUID(),
      browserName: initializer.name,
      platformDetails: { platformName: os.type(), platformVersion: os.release() },
    };
    return send.call(this, message);
  };
  try {
    return sendCreate.apply(this, arguments);
  } finally {
    this.onmessage = send;
  }
};
