/* Base styles of graphics pages; page conversion serializes them to xmlfiles/xsl/lvl5/jsp2cjv/fpnorm.styles. */
body { font-family: Arial, Helvetica, sans-serif; font-size: 10pt; color: #000000; background-color: #FFFFFF }
a { color: #0000FF; text-decoration: underline }
td { font-family: Arial, Helvetica, sans-serif; font-size: 10pt }
