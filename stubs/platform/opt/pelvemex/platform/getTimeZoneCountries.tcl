#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/getTimeZoneCountries.tcl: prints the countries of the host's time zone database as a TimeZoneCountryList.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
# Lists come from the host's tzdata (zone.tab, iso3166.tab), in the XML that Platform reads.
Z=/usr/share/zoneinfo
esc() { sed -e 's/&/\&amp;/g' -e 's/</\&lt;/g' -e 's/>/\&gt;/g'; }

echo '<TimeZoneCountryList><countries>'
cut -f1 "$Z/zone.tab" | grep -v '^#' | sort -u | while read -r code; do
  name=$(awk -F'\t' -v c="$code" '$1 == c { print $2 }' "$Z/iso3166.tab" | esc)
  echo "<TimeZoneCountry><code>$code</code><name>$name</name></TimeZoneCountry>"
done
echo '</countries></TimeZoneCountryList>'
