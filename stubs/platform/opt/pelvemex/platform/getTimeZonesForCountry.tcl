#!/bin/sh
# Stand-in for the appliance OS script /opt/pelvemex/platform/getTimeZonesForCountry.tcl: prints the time zones of one country (CODE or CODE_basic) of the host's time zone database as a TimeZoneList.
S=${PELVEMEX_STUB_STATE:-/var/lib/pelvemex-stubs}
# Lists come from the host's tzdata (zone.tab, iso3166.tab), in the XML that Platform reads.
Z=/usr/share/zoneinfo
esc() { sed -e 's/&/\&amp;/g' -e 's/</\&lt;/g' -e 's/>/\&gt;/g'; }

code=${1%_basic}
echo '<TimeZoneList><timezones>'
awk -F'\t' -v c="$code" '$1 == c { print $3 "\t" $4 }' "$Z/zone.tab" | sort | while IFS='	' read -r file desc; do
  echo "<TimeZone><file>$file</file><desc>$(printf '%s' "$desc" | esc)</desc></TimeZone>"
done
echo '</timezones></TimeZoneList>'
