-- Prosody 0.12 config for the tests' XMPP server on 127.0.0.1 (data_path and pidfile are prepended by the starter)
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "register" }
modules_disabled = { "tls", "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
allow_registration = true
additional_registration_fields = { "name", "email" }
log = { warn = "*console" }

VirtualHost "5e4c17cc-b2c8-4d38-be7e-05554ef8fc37"
