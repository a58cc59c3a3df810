#!/usr/bin/env python3
"""Stand-in for the point-of-sale program that feeds the kitchen display: sends one batch.

Frames a JSON file as the display reads it (4-byte little-endian length, then its UTF-8 bytes)
and sends it to the display's socket server.
"""
import argparse
import socket
import struct

parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
parser.add_argument("file", help="JSON of one SdkBakeryKitchenBatch")
parser.add_argument("--host", default="127.0.0.1")
parser.add_argument("--port", type=int, default=9300)
args = parser.parse_args()
with open(args.file, "rb") as f:
    data = f.read()
with socket.create_connection((args.host, args.port)) as s:
    s.sendall(struct.pack("<i", len(data)) + data)
