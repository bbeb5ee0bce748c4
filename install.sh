#!/bin/sh
# Installs what the build, the tests and the start need (as root, on Debian).
set -e
cd "$(dirname "$0")"
apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res \
    tesseract-ocr tesseract-ocr-eng apertium apertium-eng-spa apertium-eng-cat
# English data holding the legacy engine that OEM_TESSERACT_ONLY needs; Debian's lacks it.
mkdir -p tessdata && cd tessdata
npm pack -q @tesseract.js-data/eng@1.0.0
tar xzf tesseract.js-data-eng-1.0.0.tgz package/4.0.0/eng.traineddata.gz
gunzip -c package/4.0.0/eng.traineddata.gz >eng.traineddata
rm -rf package tesseract.js-data-eng-1.0.0.tgz
