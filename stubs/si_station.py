#!/usr/bin/env python3
"""Stand-in for a SportIdent timing station, for running and testing the program without one.

It is not the device: it opens a pseudo-terminal, links its other end at PATH and, once the
program has opened that port, inserts the cards of the cards file one after another and answers
the program's commands the way ../shared/protocol.md lays the station link out.

    python3 stubs/si_station.py PATH [--cards FILE] [--punches FILE] [--legacy] [--autosend]

--legacy    SI5 and SI6 cards use the legacy frames ('F' 'I' / 'F' 'O', 0x31, 0x66 / 0x61);
            SI8 and SI9 have no legacy frames and stay extended.
--autosend  the station sends a card's data without being asked, and no inserted or removed
            message; the program may still ask for more blocks.

Cards file, one card a line ('#' starts a comment):
    SERIES NUMBER CHECK START FINISH [CODE/TIME ...]
SERIES is 5, 6, 8 or 9; times are h:mm:ss (0 to 23 hours), '-' for no time. SI6 cards get the
check time as clear time too. Example:
    5 412345 9:00:00 10:00:00 10:45:30 31/10:05:00 32/10:10:00

Punches file, the station's backup memory, one record a line:
    NUMBER TIME

Each frame got or sent is printed on one line. A card is removed after the program's ACK, or
after a short pause when none comes. The stand-in ends when the program has closed the port.
"""
import argparse
import os
import pty
import select
import signal
import sys
import termios
import time

STX, ETX, ACK, DLE, NAK = 0x02, 0x03, 0x06, 0x10, 0x15
STATION = [0x00, 0x01]
NO_TIME = [0xEE, 0xEE]
PAUSE = 0.5
GAP = 0.2


def crc(data):
    """The station's CRC: polynomial 0x8005, the first two bytes as start value."""
    if len(data) < 2:
        return 0
    value = (data[0] << 8) | data[1]
    if len(data) == 2:
        return value
    pos = 2
    for words in range(len(data) // 2, 0, -1):
        if words > 1:
            word = (data[pos] << 8) | data[pos + 1]
            pos += 2
        else:
            word = data[pos] << 8 if len(data) % 2 else 0
        for _ in range(16):
            carry = value & 0x8000
            value = ((value << 1) & 0xFFFF) + (1 if word & 0x8000 else 0)
            if carry:
                value ^= 0x8005
            word = (word << 1) & 0xFFFF
    return value


def parse_time(text):
    if text == '-':
        return None
    h, m, s = (int(x) for x in text.split(':'))
    return (h * 60 + m) * 60 + s


def twelve_hours(t):
    return NO_TIME if t is None else [(t % 43200) >> 8, t % 43200 & 0xFF]


def record(code, t):
    """A 4-byte record: flags (bit 0 = afternoon), code, time in twelve hours."""
    return [1 if t is not None and t >= 43200 else 0, code] + twelve_hours(t)


class Card:
    def __init__(self, line):
        fields = line.split()
        self.series, self.number = int(fields[0]), int(fields[1])
        self.check, self.start, self.finish = (parse_time(f) for f in fields[2:5])
        self.punches = [(int(c), parse_time(t)) for c, t in (p.split('/') for p in fields[5:])]
        if self.series not in (5, 6, 8, 9):
            raise ValueError('series must be 5, 6, 8 or 9: ' + line)

    def blocks(self):
        """The card's memory: block number -> 128 bytes."""
        b0, b1 = [0xEE] * 128, [0xEE] * 128
        n, p = self.number, self.punches
        if self.series == 5:
            series, word = (1, n) if n < 100000 else divmod(n, 100000)
            b0[4:7] = [word >> 8, word & 0xFF, series]
            b0[19:24] = twelve_hours(self.start) + twelve_hours(self.finish) + [len(p) + 1]
            b0[25:27] = twelve_hours(self.check)
            for i, (code, t) in enumerate(p[:30]):
                at = 33 + (i // 5) * 16 + (i % 5) * 3
                b0[at:at + 3] = [code] + twelve_hours(t)
            for i, (code, t) in enumerate(p[30:36]):
                b0[32 + i * 16] = code
            return {0: b0}
        if self.series == 6:
            b7 = [0xEE] * 128
            b0[10:14] = list(n.to_bytes(4, 'big'))
            b0[18] = len(p)
            b0[20:36] = (record(0, self.finish) + record(0, self.start) + record(0, self.check)
                         + record(0, self.check))
            for i, (code, t) in enumerate(p[:64]):
                block = b1 if i < 32 else b7
                block[(i % 32) * 4:(i % 32) * 4 + 4] = record(code, t)
            return {0: b0, 6: b1, 7: b7}
        b0[8:20] = record(0, self.check) + record(0, self.start) + record(0, self.finish)
        b0[22] = len(p)
        b0[24:28] = [2 if self.series == 8 else 1] + list(n.to_bytes(3, 'big'))
        for i, (code, t) in enumerate(p):
            if self.series == 8:
                b1[8 + i * 4:12 + i * 4] = record(code, t)
            elif i < 18:
                b0[56 + i * 4:60 + i * 4] = record(code, t)
            else:
                b1[(i - 18) * 4:(i - 17) * 4] = record(code, t)
        return {0: b0, 1: b1}


def read_lines(path):
    """The lines of a file without comments and blank lines; none without a file."""
    if not path:
        return []
    with open(path) as f:
        return [line for line in (l.split('#')[0] for l in f) if line.strip()]


def backup_memory(lines):
    """Backup memory from 0x100 with 6-byte records, and the system bytes holding its pointer."""
    memory = [0] * 0x100
    for line in lines:
        number, t = line.split()
        n, t = int(number), parse_time(t)
        series, word = divmod(n, 100000) if n < 500000 and n % 100000 < 0x10000 else (n >> 16, n & 0xFFFF)
        memory += [word >> 8, word & 0xFF] + twelve_hours(t) + [1 if t >= 43200 else 0, series]
    system = [0] * 0x80
    system[0x20:0x23] = list(len(memory).to_bytes(3, 'big'))
    return memory, system


def extended(cmd, data):
    body = [cmd, len(data)] + data
    value = crc(body)
    return [STX] + body + [value >> 8, value & 0xFF, ETX]


def legacy(cmd, data):
    frame = [STX, cmd]
    for b in data:
        frame += [DLE, b] if b < 0x20 else [b]
    return frame + [ETX]


class Parser:
    """Cuts the program's bytes into commands: (command, data) or ('ACK', [])."""

    def __init__(self):
        self.frame = None
        self.escaped = False

    def feed(self, data):
        out = []
        for b in data:
            f = self.frame
            if f is None:
                if b == STX:
                    self.frame = []
                elif b == ACK:
                    out.append(('ACK', []))
            elif not f:
                if b != STX:
                    f.append(b)
            elif f[0] >= 0x80:
                f.append(b)
                if len(f) >= 2 and len(f) == f[1] + 5:
                    self.frame = None
                    out.append(self.check(f))
            elif self.escaped:
                f.append(b)
                self.escaped = False
            elif b == DLE:
                self.escaped = True
            elif b == ETX:
                self.frame = None
                out.append(('legacy 0x%02x' % f[0], f[1:]))
            else:
                f.append(b)
        return out

    @staticmethod
    def check(f):
        if f[-1] != ETX or crc(f[:-3]) != (f[-3] << 8 | f[-2]):
            return ('bad', f)
        return ('0x%02x' % f[0], f[2:-3])


class Station:
    def __init__(self, master, args):
        self.master, self.args = master, args
        self.cards = [Card(line) for line in read_lines(args.cards)]
        self.memory, self.system = backup_memory(read_lines(args.punches))
        self.card = None
        self.deadline = 0
        self.poll = select.poll()
        self.poll.register(master, select.POLLIN)

    def log(self, text):
        print('station: ' + text, flush=True)

    def send(self, name, frame):
        os.write(self.master, bytes(frame))
        self.log('sent %s (%d bytes)' % (name, len(frame)))
        self.deadline = time.time() + PAUSE

    def is_open(self):
        events = self.poll.poll(0)
        return not any(e & select.POLLHUP for _, e in events) and \
            not termios.tcgetattr(self.master)[3] & termios.ICANON

    def wait_open(self, limit=None):
        """Waits until the program has held the port open for a moment; False after limit."""
        since, begin = None, time.time()
        while limit is None or time.time() - begin < limit:
            if not self.is_open():
                since = None
            elif since is None:
                since = time.time()
            elif time.time() - since > 0.3:
                return True
            time.sleep(0.05)
        return False

    def is_legacy(self):
        return self.args.legacy and self.card.series in (5, 6)

    def data_frames(self, block):
        """The frames that answer a read of a block (8 = blocks 0, 6 and 7 of a SI6 card)."""
        blocks, series = self.card.blocks(), self.card.series
        if series == 5:
            return [legacy(0x31, blocks[0]) if self.is_legacy() else extended(0xB1, STATION + blocks[0])]
        wanted = [0, 6, 7] if block == 8 and series == 6 else [block]
        if self.is_legacy():
            return [legacy(0x61, [b] + blocks[b]) for b in wanted if b in blocks]
        return [extended(0xE1 if series == 6 else 0xEF, STATION + [b] + blocks[b]) for b in wanted if b in blocks]

    def insert(self, card):
        self.card = card
        number = list(card.number.to_bytes(4, 'big'))
        if self.args.autosend:
            for frame in self.data_frames(8 if card.series == 6 else 0):
                self.send('card %d data' % card.number, frame)
        elif self.is_legacy():
            self.send('card %d inserted' % card.number,
                      legacy(ord('F'), [ord('I')]) if card.series == 5 else legacy(0x66, number))
        else:
            self.send('card %d inserted' % card.number,
                      extended({5: 0xE5, 6: 0xE6}.get(card.series, 0xE8), STATION + number))

    def remove(self):
        if not self.args.autosend:
            frame = legacy(ord('F'), [ord('O')]) if self.is_legacy() else \
                extended(0xE7, STATION + list(self.card.number.to_bytes(4, 'big')))
            self.send('card %d removed' % self.card.number, frame)
        self.card = None

    def command(self, name, data):
        self.log('got %s %s' % (name, ' '.join('%02x' % b for b in data[:8])))
        if name == 'bad':
            os.write(self.master, bytes([NAK]))
            print('station: CRC error in command, NAK sent', file=sys.stderr, flush=True)
        elif name == 'ACK':
            if self.card is not None:
                self.remove()
        elif name in ('0xb1', '0xe1', '0xef', 'legacy 0x31', 'legacy 0x61'):
            if self.card is None:
                self.log('no card to read')
                return
            for frame in self.data_frames(data[0] if data else 0):
                self.send('card %d data' % self.card.number, frame)
        elif name == '0xf0':
            self.send('mode', extended(0xF0, STATION + data[:1]))
        elif name == '0x83':
            address, length = data[0], data[1]
            self.send('system value', extended(0x83, STATION + [address] + self.system[address:address + length]))
        elif name == '0x81':
            address, length = (data[0] << 16) | (data[1] << 8) | data[2], data[3]
            self.send('backup memory', extended(0x81, STATION + data[:3] + self.memory[address:address + length]))

    def run(self):
        self.wait_open()
        self.log('port opened')
        parser, cards, next_time = Parser(), list(self.cards), 0
        while True:
            now = time.time()
            if self.card is None and cards and now >= next_time:
                self.insert(cards.pop(0))
            elif self.card is not None and now >= self.deadline:
                self.remove()
                next_time = time.time() + GAP
            events = self.poll.poll(50)
            if any(e & select.POLLHUP for _, e in events):
                if not self.wait_open(2):
                    self.log('port closed')
                    return
                if self.card is not None:
                    cards.insert(0, self.card)
                    self.card = None
                continue
            if events:
                for name, data in parser.feed(os.read(self.master, 1024)):
                    self.command(name, data)
                    if name == 'ACK' and self.card is None:
                        next_time = time.time() + GAP


def main():
    parser = argparse.ArgumentParser(description='Stand-in for a SportIdent timing station.')
    parser.add_argument('path')
    parser.add_argument('--cards')
    parser.add_argument('--punches')
    parser.add_argument('--legacy', action='store_true')
    parser.add_argument('--autosend', action='store_true')
    args = parser.parse_args()
    master, slave = pty.openpty()
    if os.path.lexists(args.path):
        os.unlink(args.path)
    os.symlink(os.ttyname(slave), args.path)
    os.close(slave)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        station = Station(master, args)
        station.log('waiting on ' + args.path)
        station.run()
    finally:
        os.unlink(args.path)


if __name__ == '__main__':
    main()
