#!/usr/bin/env python3
"""Plain stand-in for the UHF RFID reader module, a device that is not here.
It serves the frames of ../shared/reader-protocol.md on a pseudo-terminal and keeps each tag's memory.
Usage: python3 stubs/rfid_reader.py LINK EPC [EPC ...]"""
import os, pty, select, signal, struct, sys, time, tty

link = sys.argv[1]
tags = {}  # EPC -> four banks of 32 words
for e in sys.argv[2:]:
	e = bytes.fromhex(e)
	tags[e] = [bytearray(64) for _ in range(4)]
	tags[e][1][4:4 + len(e)] = e
killed, locked, settings = set(), set(), {}
OPS = {0x66: 'read', 0x28D: 'write', 0x67: 'erase'}


def word(f, i):
	return struct.unpack_from('>H', f, i)[0]


def report(epc, result):
	body = struct.pack('>HHH', 0x0259, 6 + len(epc), len(epc) * 8) + epc + bytes.fromhex('004701') + result
	return struct.pack('>HHH', 0x014B, 6 + len(body), 0) + body


def tag_op(f):
	n = word(f, 24) // 8
	mask, i = f[26:26 + n], 26 + n
	n = word(f, i) // 8
	epc, i = f[i + 2:i + 2 + n], i + 3 + n
	op, i = word(f, i), i + 2
	tag = next((e for e in tags if e not in killed and len(e) == len(epc)
		and all(a & m == b & m for a, b, m in zip(e, epc, mask))), None)
	r = 0 if tag else 1
	name = epc.hex().upper()
	if op == 0x69:
		if tag:
			killed.add(tag)
		print(f'kill {name}: {r}', flush=True)
		return report(epc, struct.pack('>HHB', 0x6D, 5, r))
	if op == 0x28D:
		i += 2
	bank = f[i] >> 4 if f[i] > 3 else f[i]
	if op == 0x68:
		if tag:
			locked.add((tag, bank))
		print(f'lock {name} bank {bank} type {f[i + 1]}: {r}', flush=True)
		return report(epc, struct.pack('>HHB', 0x6C, 5, r))
	p, n = word(f, i + 1), word(f, i + 3)
	if p + n > 32 or (op != 0x66 and (tag, bank) in locked):
		r = 1
	data = b''
	if r == 0 and op == 0x66:
		data = bytes(tags[tag][bank][p * 2:p * 2 + n * 2])
	elif r == 0:
		tags[tag][bank][p * 2:p * 2 + n * 2] = f[i + 7:i + 7 + n * 2] if op == 0x28D else bytes(n * 2)
	print(f'{OPS[op]} {name} bank {bank} at {p} words {n}: {r}', flush=True)
	if op == 0x66:
		return report(epc, struct.pack('>HHHBH', 0x028E, 9 + len(data), 0, r, len(data) // 2) + data)
	return report(epc, struct.pack('>HHB', 0x6A if op == 0x28D else 0x6B, 5, r))


def frame(f):
	global inventory
	kind = word(f, 0)
	if kind == 0x01FE:
		settings[word(f, 18)] = f[20]
		if word(f, 18) == 0x00A7:
			print('identify', 'on' if f[20] else 'off', flush=True)
		else:
			print('protocol', '6C' if f[20] == 3 else 'GJB', flush=True)
	elif kind == 0x0114:
		inventory = f[f.find(bytes.fromhex('02140005')) + 4] == 0
		print('inventory', 'on' if inventory else 'off', flush=True)
	elif kind == 0x0118:
		os.write(master, tag_op(f))
	else:
		print(f'ignored {kind:04X}', flush=True)


master, slave = pty.openpty()
tty.setraw(slave)
if os.path.lexists(link):
	os.remove(link)
os.symlink(os.ttyname(slave), link)
signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
inventory, due, buf = False, 0, b''
print('ready', flush=True)
try:
	while True:
		if select.select([master], [], [], 0.05)[0]:
			buf += os.read(master, 4096)
		while len(buf) >= 4 and len(buf) >= word(buf, 2):
			frame(buf[:word(buf, 2)])
			buf = buf[word(buf, 2):]
		if inventory and time.time() >= due:
			for e in tags:
				if e not in killed:
					os.write(master, report(e, bytes.fromhex('004A0001')))
			due = time.time() + 0.2
finally:
	os.remove(link)
